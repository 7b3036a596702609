package fendato.analytic.composition.command;

import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * RefreshVSObjectCommand is used to sent vsobject to the client.
 *
 *
 */
public class RefreshVSObjectCommand extends ViewsheetCommand {
   /**
    * Constructor.
    */
   public RefreshVSObjectCommand() {
      super();
   }

   /**
    * Constructor.
    * @param info the vsobject info.
    */
   public RefreshVSObjectCommand(VSAssemblyInfo info) {
      this();
      // The assembly info object is stored as given under "info".
      put("info", info);
   }
}
