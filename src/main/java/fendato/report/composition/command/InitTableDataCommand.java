package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.report.composition.event.LoadTableDataEvent;

/**
 * <tt>InitTableDataCommand</tt> is a command that starts the initialization
 * of a table assembly or partial table data.
 *
 * @see fendato.report.composition.event.LoadTableDataEvent
 *
 */
public class InitTableDataCommand extends WorksheetCommand {
   public InitTableDataCommand() {
   }

   /**
    * Creates a new instance of InitTableDataCommand.
    */
   public InitTableDataCommand(String name) {
      this();
      put("name", name);
   }

   /**
    * Loads the preview data to a pool.
    * @param pool the specified <tt>WSContext</tt>.
    */
   public void execute(WSContext pool) {
      String name = (String) get("name");
      LoadTableDataEvent event = new LoadTableDataEvent(name);
      pool.fireAssetEvent(event);
   }
}
