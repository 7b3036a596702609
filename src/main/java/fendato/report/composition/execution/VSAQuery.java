package fendato.report.composition.execution;

import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.asset.Worksheet;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;

/**
 * VSAQuery is the query of an assembly of a viewsheet, run in the sandbox
 * of the viewsheet over its base worksheet.
 */
public abstract class VSAQuery {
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
