package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.ColumnSelection;
import fendato.uql.XTable;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.Catalog;

/**
 * Event that changes the position of a table's columns.
 */
public class SetColumnIndexEvent extends WorksheetEvent {
   /**
    * Empty constructor.
    */
   public SetColumnIndexEvent() {
      super();
   }

   /**
    * Constructor.
    *
    * @param table table assembly name.
    * @param oldidx old column index.
    * @param newidx new column index.
    */
   public SetColumnIndexEvent(String table, int oldidx, int newidx) {
      this();
      put("tname", table);
      // Both indexes are stored as strings, and process() reads them back with Integer.parseInt,
      // so a missing key makes process() throw.
      put("oindex", oldidx+"");
      put("index", newidx+"");
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Move Column");
   }

   /**
    * Get the associated assembly list.
    */
   public String[] getAssemblies() {
      String tbl = (String) get("tname");
      return tbl != null ? new String[] {tbl} : new String[0];
   }

   /**
    * Process the event and refresh the ws section acccordingly.
    */
   public void process(RuntimeWorksheet rws, AssetCommand cmd)
      throws Exception
   {
      // get the current worksheet
      Worksheet ws = rws.getWorksheet();
      // get table assembly name
      String tname = (String) get("tname");
      // get column old index
      int col1 = Integer.parseInt((String) get("oindex"));
      // get column index
      int col = Integer.parseInt((String) get("index"));
      TableAssembly base = (TableAssembly) ws.getAssembly(tname);

      if(base == null) {
         return;
      }

      // get the table lens
      XTable table = rws.getAssetQuerySandbox().
         getTableLens(tname, AssetEventUtil.getMode(base));
      boolean after = false;

      // An index equal to the column count means the column was dropped past the last one. It is
      // handled as an insert after the last column. For example, with 5 columns, index 5 becomes 4
      // with after set.
      if(col == table.getColCount()) {
         // dropping the move column at the end of the row
         after = true;
         col--;
      }

      // Any other target outside the lens columns is ignored without a message.
      if(col < 0 || col >= table.getColCount()) {
         return;
      }

      // move the column in the column selection and the binding
      ColumnSelection columns = base.getColumnSelection();
      ColumnSelection columns2 = base.getColumnSelection(true);
      ColumnRef column = AssetUtil.findColumn(table, col, columns);
      ColumnRef oldColumn = AssetUtil.findColumn(table, col1, columns);

      if(column == null || oldColumn == null) {
         return;
      }

      int rval = columns.indexOfAttribute(column);
      rval = after ? rval + 1 : rval;
      int oldrval = columns.indexOfAttribute(oldColumn);
      // Removing the old column first shifts later entries down by one. For example, old at 1 and
      // target at 4 gives an insert at 3, so the column lands just before the target.
      int index = oldrval < rval ? rval - 1 : rval;

      // remove the column and add it back at the new position
      columns.removeAttribute(oldColumn);
      columns.addAttribute(index, oldColumn);

      // The second selection is only reordered when it holds both columns; otherwise it is left in
      // its current order.
      if(columns2.containsAttribute(oldColumn) &&
         columns2.containsAttribute(column))
      {
         int oldrval2 = columns2.indexOfAttribute(oldColumn);
         int rval2 = columns2.indexOfAttribute(column);
         int index2 = after ? rval2 + 1 : rval2;
         index2 = oldrval2 < index2 ? index2 - 1 : index2;
         ColumnRef oldColumn2 = (ColumnRef) columns2.getAttribute(oldrval2);

         columns2.removeAttribute(oldColumn2);
         columns2.addAttribute(index2, oldColumn2);
      }

      // Both selections are written back even when the second one was not reordered.
      base.setColumnSelection(columns2, true);
      base.setColumnSelection(columns, false);

      // reload table data
      AssetEventUtil.loadTableData(rws, tname, true, true, cmd);
      // refresh the assembly preview image
      AssetEventUtil.refreshAssembly(rws, tname, true, cmd);
      // the size may have changed, so do a layout
      AssetEventUtil.layout(rws, getID(), cmd);
   }
}
