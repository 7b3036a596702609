package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.internal.WSAssemblyInfo;

/**
 * <tt>RefreshWSObjectCommand</tt> is a command that refreshes an object of
 * the worksheet with the current info of its assembly.
 */
public class RefreshWSObjectCommand extends WorksheetCommand {
   /**
    * Creates a new instance of <tt>RefreshWSObjectCommand</tt>.
    */
   public RefreshWSObjectCommand() {
   }

   /**
    * Creates a new instance of <tt>RefreshWSObjectCommand</tt>.
    * @param info the info of the assembly to refresh.
    */
   public RefreshWSObjectCommand(WSAssemblyInfo info) {
      this();
      put("info", info);
   }

   /**
    * Refreshes the object.
    * @param pool the specified <tt>WSContext</tt>.
    */
   public void execute(WSContext pool) {
      pool.refreshObject((WSAssemblyInfo) get("info"));
   }
}
