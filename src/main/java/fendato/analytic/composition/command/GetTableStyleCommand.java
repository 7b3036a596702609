package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;

/**
 * GetTableStyleCommand is used to retrieve a table style information from a vsobject.
 *
 *
 */
public class GetTableStyleCommand extends AssetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetTableStyleCommand() {
      super();
   }

   /**
    * Constructor.
    * @param tableStyle the table styles.
    */
   public GetTableStyleCommand(String tableStyle) {
      this();
      // The style string is stored as given under "styles", and getData returns it unchanged,
      // including null.
      put("styles", tableStyle);
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      return get("styles");
   }
}
