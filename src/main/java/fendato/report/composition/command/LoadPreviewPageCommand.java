package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.report.composition.event.LoadPreviewPageEvent;

/**
 * LoadPreviewPageCommand is a command to set max page of the worksheet.
 *
 */
public class LoadPreviewPageCommand extends WorksheetCommand {
   /**
    * Constructor.
    */
   public LoadPreviewPageCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public LoadPreviewPageCommand(String name, int maxpage, boolean completed) {
      this();
      put("name", name);
      // Values travel as strings; execute parses them back, so maxpage must stay an int.
      put("maxpage", maxpage + "");
      put("completed", completed + "");
   }

   /**
    * Sets max page of the worksheet.
    * @param pool the specified <tt>WSContext</tt>.
    */
   public void execute(WSContext pool) {
      String name = (String) get("name");
      int maxpage = Integer.parseInt((String) get("maxpage"));
      boolean completed = "true".equals((String) get("completed"));
      // Encodes an incomplete count as negative, e.g. maxpage 3 becomes -4; the extra -1 keeps
      // maxpage 0 negative too, so it stays distinct from a completed count of 0.
      pool.setPreviewTotalPage(name, completed ? maxpage : -maxpage - 1);

      // While the count is still partial, ask for the total page count again.
      if(!completed) {
         LoadPreviewPageEvent.loadTotalPage(pool, name);
      }
   }
}
