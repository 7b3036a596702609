/*
 * Replaces one column of a table's column selection with a new ColumnRef built on a value-range
 * DataRef, keeping the old column's attributes. The old column is found by its position in the
 * selection and the new one is written back at that same position, so column order does not
 * change. Then it queues commands that refresh the column selection, reload and refresh the table,
 * lay out the worksheet and show an empty message.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.util.Catalog;

public class EditValueRangeEvent extends WorksheetEvent {
   public EditValueRangeEvent() {
      super();
   }

   public EditValueRangeEvent(String tableName, ColumnRef column,
		                        DataRef range) {
      this();

      put("tname", tableName);
      put("column", column);
      put("rangeref", range);
   }

   public String getName() {
      return Catalog.getCatalog().getString("Edit Value Range");
   }

   public String[] getAssemblies() {
      return new String[0];
   }

   public void process(RuntimeWorksheet rws, AssetCommand commands)
         throws Exception {
      Worksheet ws = rws.getWorksheet();
      String tname = (String) get("tname");
      TableAssembly table = (TableAssembly) ws.getAssembly(tname);
      ColumnSelection columns = table.getColumnSelection();
      ColumnRef column = (ColumnRef) get("column");
      int idx = columns.indexOfAttribute(column);
      DataRef range = (DataRef) get("rangeref");
      ColumnRef ncolumn = new ColumnRef(range);

      // The old column's attributes are copied onto the new ref before it takes the old column's
      // place.
      ncolumn.copyAttributes(column);
      columns.setAttribute(idx, ncolumn);
      // The changed selection is set back on the table before any refresh command is built.
      table.setColumnSelection(columns);

      // Columns are refreshed before the data is loaded, so the load runs with the new column.
      AssetEventUtil.refreshColumnSelection(rws, tname, true, commands);
      AssetEventUtil.loadTableData(rws, tname, true, true, commands);
      AssetEventUtil.refreshAssembly(rws, tname, true, commands);
      AssetEventUtil.layout(rws, getID(), commands);

      commands.addCommand(new MessageCommand("", 0));
   }
}
