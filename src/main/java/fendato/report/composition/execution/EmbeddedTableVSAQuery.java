package fendato.report.composition.execution;

import fendato.uql.asset.Assembly;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.viewsheet.CellRef;
import fendato.uql.viewsheet.EmbeddedTableVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.util.Tool;

import java.util.Iterator;
import java.util.Map;

/**
 * EmbeddedTableVSAQuery is the query of an embedded table of a viewsheet:
 * the values its user entered are written into the embedded data of its
 * worksheet table.
 */
public class EmbeddedTableVSAQuery extends VSAQuery {
   /**
    * Create a query.
    * @param box the sandbox of the viewsheet.
    * @param vname the absolute name of the embedded table assembly.
    * @param detail true for the detail rows.
    */
   public EmbeddedTableVSAQuery(ViewsheetSandbox box, String vname,
                                boolean detail)
   {
      super(box, vname);
   }

   /**
    * Write the values the user entered into the embedded data of the
    * worksheet table. A value of a column the data no longer has, or of a
    * row past its end, is dropped from the entered values.
    */
   public void resetEmebeddedData() {
      VSAssembly assembly = getAssembly();
      Worksheet ws = getWorksheet();

      if(!(assembly instanceof EmbeddedTableVSAssembly) || ws == null) {
         return;
      }

      EmbeddedTableVSAssembly table = (EmbeddedTableVSAssembly) assembly;
      Assembly wtable = ws.getAssembly(table.getTableName());

      if(!(wtable instanceof EmbeddedTableAssembly)) {
         return;
      }

      XEmbeddedTable data = ((EmbeddedTableAssembly) wtable).getEmbeddedData();
      Map map = table.getStateDataMap();

      for(Iterator keys = map.keySet().iterator(); keys.hasNext();) {
         CellRef ref = (CellRef) keys.next();
         int col = findColumn(data, ref.getCol());

         if(data == null || col < 0 || ref.getRow() < data.getHeaderRowCount() ||
            ref.getRow() >= data.getRowCount())
         {
            keys.remove();
            continue;
         }

         data.setObject(ref.getRow(), col, map.get(ref));
      }
   }

   /**
    * Find the column of the embedded data headed by a name.
    */
   private static int findColumn(XEmbeddedTable data, String name) {
      for(int i = 0; data != null && i < data.getColCount(); i++) {
         if(Tool.equals(data.getObject(0, i), name)) {
            return i;
         }
      }

      return -1;
   }
}
