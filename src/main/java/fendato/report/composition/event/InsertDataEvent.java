/*
 * Inserts either a new column or a new row into a worksheet embedded table, depending on the
 * "type" property, then reloads, refreshes and lays out the table. For a column, it picks the
 * first unused name of the form col1, col2 and so on, and adds it at the given index to both the
 * embedded data and the column selection. Any other type inserts a data row.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Catalog;

public class InsertDataEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public InsertDataEvent() {
   }

   /**
    * Constructor.
    */
   public InsertDataEvent(String name, String type, int index) {
      this();
      put("name", name);
      put("type", type);
      put("index", "" + index);
   }

   /**
    * Get the display name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Insert Data");
   }

   /**
    * Get the name of the assemblies affected by this event.
    */
   public String[] getAssemblies() {
      String name = (String) get("name");
      return name != null ? new String[] { name } : new String[0];
   }

   /**
    * Process event.
    */
   public void process(RuntimeWorksheet rws, AssetCommand cmd)
      throws Exception
   {
      Worksheet ws =rws.getWorksheet();
      String name = (String) get("name");
      String stype = (String) get("type");
      int index = Integer.parseInt((String) get("index"));
      EmbeddedTableAssembly assembly =
         (EmbeddedTableAssembly) ws.getAssembly(name);
      XEmbeddedTable data = assembly.getEmbeddedData();

      if("column".equals(stype)) {
         ColumnSelection cols = assembly.getColumnSelection();

         // The loop has no end test and stops only once a name is both unused and a valid alias:
         // if col1 and col2 exist, col3 is tried and used.
         for(int i = 1;; i++) {
            String colname = "col" + i;

            if(cols.getAttribute(colname) != null) {
               continue;
            }

            if(AssetUtil.isValidAlias(cols, null, colname, true)) {
               // The data column is located from the selection entry currently at index, before
               // the new attribute is added there, so the new data column takes that entry's
               // place. Row 0 of the data receives the column's name.
               int col = AssetUtil.findColumn(
                  data, cols.getAttribute(index));
               data.insertCol(col);
               data.setObject(0, col, colname);
               AttributeRef attr = new AttributeRef(null, colname);
               ColumnRef column = new ColumnRef(attr);
               column.setAlias(AssetUtil.findAlias(cols, column));
               cols.addAttribute(index, column);
               assembly.setColumnSelection(cols);
               AssetEventUtil.refreshColumnSelection(rws, name, true, cmd);
               break;
            }
         }
      }
      else {
         // Unlike the column branch, no column selection refresh is sent for a new row.
         data.insertRow(index + 1);
      }

      AssetEventUtil.loadTableData(rws, name, true, true, cmd);
      AssetEventUtil.refreshAssembly(rws, name, true, cmd);
      AssetEventUtil.layout(rws, getID(), cmd);
   }
}
