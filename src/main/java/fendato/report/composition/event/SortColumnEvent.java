package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.HelpCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.SortRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.ColumnInfo;
import fendato.util.Catalog;

/**
 * This is used to sort the view, when a column is clicked.
 */
public class SortColumnEvent extends WorksheetEvent {
   /**
    * Default constructor.
    */
   public SortColumnEvent() {
      super();
   }

   /**
    * Constructor.
    * @param tname the specified assembly name.
    */
   public SortColumnEvent(String tname, ColumnInfo info) {
      this();
      put("tname", tname);
      put("info", info);
   }

   /**
    * Get the name of the action, used as part of the undo/redo description.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Sort Column(s)");
   }

   /**
    * Get the assemblies depended upon this action.
    * @return depended assemblies, null for all.
    */
   public String[] getAssemblies() {
      String aname = (String) get("tname");
      return aname != null ? new String[] {aname} : new String[0];
   }

   /**
    * Process the event.
    * @param ws the specified worksheet.
    * @param cmd command used to return data/operation to client.
    */
   public void process(RuntimeWorksheet ws, AssetCommand cmd) throws Exception {
      Worksheet wsheet = ws.getWorksheet();
      String tname = (String) get("tname");
      ColumnInfo info = (ColumnInfo) get("info");
      TableAssembly table = (TableAssembly) wsheet.getAssembly(tname);

      if(table == null) {
         return;
      }

      // Kept so the runtime flag can be put back once the refresh below is done.
      boolean oruntime = table.isRuntime();
      String vid = (String) get("vid");

      if(vid != null) {
         cmd.put("linkUri", getLinkURI());
      }

      // Outside runtime mode the table is refreshed with its runtime flag off.
      if(!AssetEventUtil.isRuntime(vid, getUser(), getWorksheetEngine())) {
         table.setRuntime(false);
      }

      ColumnSelection cols = table.getColumnSelection();
      // The clicked column is looked up in the table's own selection.
      int idx = cols.indexOfAttribute(info.getColumnRef());

      // A column that is not in the selection gets a help command, and the sort info is left
      // untouched.
      if(idx < 0) {
         cmd.addCommand(new HelpCommand("Crosstab"));
         table.setRuntime(oruntime);
         return;
      }

      ColumnRef col = (ColumnRef) cols.getAttribute(idx);

      // sort type 0 maps to order 1 and type 1 to order 2; any other type
      // leaves the table unsorted
      int type = info.getSortType();
      SortInfo sinfo = table.getSortInfo();

      // All earlier sorts are dropped, so a click sorts by this one column only; an unknown sort
      // type leaves no sort at all.
      sinfo.clear();

      int order = type == 0 ? 1 :
         type == 1 ? 2 : 0;

      if(order != 0) {
         SortRef sort = new SortRef(col);
         sort.setOrder(order);
         sinfo.addSort(sort);
      }

      AssetEventUtil.refreshColumnSelection(ws, tname, true, cmd);
      AssetEventUtil.loadTableData(ws, tname, true, true, cmd);
      AssetEventUtil.refreshAssembly(ws, tname, true, cmd);
      cmd.addCommand(new HelpCommand("Sort", 7, false));
      // Restored only after the refresh calls, which ran with the possibly changed flag.
      table.setRuntime(oruntime);
   }
}
