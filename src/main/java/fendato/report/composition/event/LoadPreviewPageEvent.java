/*
 * Works out how many preview pages a worksheet table's data fills and reports that number to the
 * client. loadTotalPage queues a task on the static pool that waits 100 ms and then fires a new
 * event of this type through the context, and that event's process calls processEvent.
 * processEvent asks the mode-4 table lens for 500 more rows than it has, decodes the row count and
 * divides it by the assembly's visible row count.
 */
package fendato.report.composition.event;

import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WSContext;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.LoadPreviewPageCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;
import fendato.util.ThreadPool;

public class LoadPreviewPageEvent extends WorksheetEvent {
   public static void loadTotalPage(WSContext context, final String name) {
      Runnable r = new Runnable() {
	    public void run() {
	       // An interrupted sleep is ignored and the event is fired anyway.
	       try {
                  Thread.currentThread();
                  Thread.sleep(100);
	       } catch(Exception ex) {}

	       LoadPreviewPageEvent event = new LoadPreviewPageEvent(name);
	       event.setID(context.getID());
	       context.fireAssetEvent(event);
	    }
	 };

      pool.add(r);
   }

   public static void processEvent(RuntimeWorksheet rws, String name,
				   AssetCommand bean) throws Exception {
      Worksheet ws = rws.getWorksheet();
      AssetQuerySandbox wbox = rws.getAssetQuerySandbox();
      TableLens items = wbox.getTableLens(name, 4);
      TableAssembly assembly = (TableAssembly) ws.getAssembly(name);
      int totalPage = 1;
      boolean exceeded = false;

      if(items != null) {
         int visible = assembly.getSize().height - 2;
	 int row = items.getRowCount();
	 // A negative count is decoded as -row-1 before the 500 is added; 120 known rows (or a count
	 // of -121) ask for 620.
	 items.moreRows((row < 0 ? -row - 1 : row) + 500);
	 row = items.getRowCount();
	 // A count that is still negative after the fetch marks the total as incomplete, and the
	 // command carries this as its third argument.
	 exceeded = row < 0;
         row = exceeded ? -row - 1 : row;
         int end = row;

	 // For height 12 (visible 10), 101 rows give ceil(100/10) = 10 pages and 102 rows give 11; 0
	 // or 1 rows give 1 page.
	 totalPage = Math.max(1, (int) Math.ceil((float) (end - 1) / visible));
      }

      bean.addCommand(new LoadPreviewPageCommand(name, totalPage, !exceeded));
   }

   /**
    * Create an empty event.
    */
   public LoadPreviewPageEvent() {
   }

   /**
    * Create an event with a name.
    */
   public LoadPreviewPageEvent(String name) {
      this();

      put("name", name);
   }

   /**
    * Get the short description of this name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Load Preview Table Total Page");
   }

   /**
    * Check if this event can be undone.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the assemblies modified by this event.
    */
   public String[] getAssemblies() {
      // An empty array, not null, so no assembly is reported as modified.
      return new String[0];
   }

   public void process(RuntimeWorksheet rws, AssetCommand bean) throws Exception {
      processEvent(rws, (String) get("name"), bean);
   }

   private static ThreadPool pool = new ThreadPool(1, "LoadPreviewPage");
}
