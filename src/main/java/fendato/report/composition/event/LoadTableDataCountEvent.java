/*
 * Reports a worksheet table's total row count to the client in two steps. loadTableDataCount
 * queues a task on the static pool that sleeps 100 ms and fires a new event of this type with the
 * context's id, and that event's process runs processEvent. processEvent asks the table lens for
 * 500 more rows than it has and decodes the count. It sends the count with a completeness flag,
 * plus the message AssetEventUtil.getExceededMsg returns when the count is complete.
 */
package fendato.report.composition.event;

import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WSContext;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.LoadTableDataCountCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;
import fendato.util.ThreadPool;

/**
 * This event is fired to load worksheet table data count in a background thread.
 *
 */
public class LoadTableDataCountEvent extends WorksheetEvent {
   public static void loadTableDataCount(final WSContext context, final String tname) {
      Runnable r = new Runnable() {
         public void run() {
            try {
               Thread.currentThread();
               Thread.sleep(100);
            } catch(Exception ex) {}

            LoadTableDataCountEvent event = new LoadTableDataCountEvent(tname);
            event.setID(context.getID());
            context.fireAssetEvent(event);
         }
      };

      pool.add(r);
   }

   public static void processEvent(RuntimeWorksheet rws, String tname, AssetCommand bean)
         throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      AssetQuerySandbox wbox = rws.getAssetQuerySandbox();
      TableAssembly assembly = (TableAssembly) ws.getAssembly(tname);

      // If the table no longer exists, no command is sent at all.
      if(assembly == null) {
         return;
      }

      // The lens mode comes from AssetEventUtil.getMode for this assembly, unlike the fixed mode 4
      // used for preview pages.
      TableLens items = wbox.getTableLens(tname, AssetEventUtil.getMode(assembly));
      int totalRows = 0;
      boolean exceeded = false;

      if(items != null) {
         int row = items.getRowCount();
         // A negative count is decoded as -row-1 before 500 is added; for example, -51 gives 50
         // and asks for 550.
         items.moreRows((row < 0 ? -row - 1 : row) + 500);
         row = items.getRowCount();
         exceeded = row < 0;
         row = exceeded ? -row - 1 : row;
         // One is taken off the decoded count and the result is kept at zero or more: 51 gives 50,
         // and 0 or 1 gives 0.
         totalRows = Math.max(0, row - 1);
      }

      LoadTableDataCountCommand cmd = new LoadTableDataCountCommand(tname, totalRows, !exceeded);

      // A limit message is looked up only for a complete count; an incomplete count is already
      // flagged by the command's third argument.
      if(!exceeded) {
         String exceededMsg = AssetEventUtil.getExceededMsg(assembly, totalRows);

         if(exceededMsg != null) {
            cmd.put("exceeded", exceededMsg);
         }
      }

      bean.addCommand(cmd);
   }

   /**
    * Create an empty event.
    */
   public LoadTableDataCountEvent() {
   }

   /**
    * Create an event with a name.
    */
   public LoadTableDataCountEvent(String tname) {
      this();
      put("name", tname);
   }

   /**
    * Get the short description of this name.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Load Table Data Count");
   }

   /**
    * Check if this event can be undone.
    */
   @Override
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the assemblies modified by this event.
    */
   @Override
   public String[] getAssemblies() {
      // An empty array, not null, so no assembly is reported as modified.
      return new String[0];
   }

   @Override
   public void process(RuntimeWorksheet rws, AssetCommand bean) throws Exception {
      processEvent(rws, (String) get("name"), bean);
   }

   private static ThreadPool pool = new ThreadPool(1, "LoadTableDataCount");
}
