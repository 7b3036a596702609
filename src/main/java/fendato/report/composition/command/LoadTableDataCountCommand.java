package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.report.composition.event.LoadTableDataCountEvent;

/**
 * LoadTableDataCountCommand is a command to set the table data count.
 */
public class LoadTableDataCountCommand extends WorksheetCommand {
   /**
    * Constructor.
    */
   public LoadTableDataCountCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public LoadTableDataCountCommand(String name, int count, boolean completed)
   {
      this();
      put("name", name);
      put("count", count + "");
      put("completed", completed + "");
   }

   /**
    * Sets the table data count.
    * @param pool the specified <tt>WSContext</tt>.
    */
   public void execute(WSContext pool) {
      String name = (String) get("name");
      int count = Integer.parseInt((String) get("count"));
      // Any value other than the string "true", including a missing one, reads as not completed.
      boolean completed = "true".equals((String) get("completed"));
      // The count is stored even when partial, so it can be shown before loading finishes.
      pool.setTableDataCount(name, count);

      // While counting is not complete, schedule another count load for the same table.
      if(!completed) {
         LoadTableDataCountEvent.loadTableDataCount(pool, name);
      }
   }
}
