package fendato.report.composition.execution;

import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.viewsheet.EmbeddedTableVSAssembly;
import fendato.uql.viewsheet.InputVSAssembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;

/**
 * VSAQuery is the query of an assembly of a viewsheet, run in the sandbox
 * of the viewsheet over its base worksheet. An assembly the sandbox runs
 * itself (a table, chart, crosstab, selection or output) has a plain
 * VSAQuery, which offers the table it is bound to.
 */
public class VSAQuery {
   /**
    * Create the query of an assembly.
    * @param box the sandbox of the viewsheet.
    * @param assembly the assembly.
    * @param detail true for the detail rows of the assembly.
    * @param mv true when the query is made to find the tables a
    * materialized view may hold; the queries are made the same either way.
    */
   public static VSAQuery createVSAQuery(ViewsheetSandbox box, VSAssembly assembly,
                                         boolean detail, boolean mv)
      throws Exception
   {
      String name = assembly.getAbsoluteName();

      if(assembly instanceof MapVSAssembly) {
         return new MapVSAQuery(box, name, detail);
      }
      else if(assembly instanceof EmbeddedTableVSAssembly) {
         return new EmbeddedTableVSAQuery(box, name, detail);
      }
      else if(assembly instanceof InputVSAssembly) {
         return new InputVSAQuery(box, name);
      }

      return new VSAQuery(box, name);
   }

   /**
    * Create a query.
    * @param box the sandbox of the viewsheet.
    * @param vname the absolute name of the assembly.
    */
   protected VSAQuery(ViewsheetSandbox box, String vname) {
      this.box = box;
      this.vname = vname;
   }

   /**
    * Get the sandbox the query runs in.
    */
   public ViewsheetSandbox getViewsheetSandbox() {
      return box;
   }

   /**
    * Get the assembly of the query, null if the viewsheet has none of the
    * name.
    */
   public VSAssembly getAssembly() {
      Viewsheet vs = box.getViewsheet();
      Object assembly = vs == null ? null : vs.getAssembly(vname);
      return assembly instanceof VSAssembly ? (VSAssembly) assembly : null;
   }

   /**
    * Get the worksheet the query runs over, null if none.
    */
   /**
    * Get the tables of the query a materialized view may hold: a copy of
    * the worksheet table the assembly is bound to, added to the worksheet;
    * none if it is bound to no table.
    */
   public TableAssembly[] getMVTables() throws Exception {
      String tname = box.getTableName(vname);
      Worksheet ws = getWorksheet();
      TableAssembly base = ws == null || tname == null ? null : ws.getVSTableAssembly(tname);

      if(base == null) {
         return new TableAssembly[0];
      }

      base = (TableAssembly) base.copyAssembly(box.getNextTable(base, vname));
      ws.addAssembly(base);
      return new TableAssembly[] {base};
   }

   public Worksheet getWorksheet() {
      AssetQuerySandbox wbox = box.getAssetQuerySandbox();
      return wbox == null ? null : wbox.getWorksheet();
   }

   /**
    * Fix a condition list normalized to the columns of a table: a condition
    * on a column the table does not have (no attribute) is dropped, so the
    * table filters on its own columns only.
    * @param conds the normalized conditions.
    * @param cols the columns of the table.
    */
   public static void fixConditionList(ConditionList conds, ColumnSelection cols) {
      for(int i = conds == null ? -1 : conds.getSize() - 1; i >= 0; i--) {
         if(conds.isConditionItem(i) && (conds.getAttribute(i) == null ||
            cols.getAttribute(conds.getAttribute(i).getName()) == null))
         {
            conds.remove(i);
         }
      }

      if(conds != null) {
         conds.trim();
      }
   }

   private ViewsheetSandbox box;
   private String vname;
}
