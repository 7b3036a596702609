package fendato.report.composition.execution;

import fendato.report.TableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.Viewsheet;

/**
 * DataVSAQuery is the query of a viewsheet assembly that shows the data of
 * a worksheet table: it runs a copy of the table, changed for the
 * assembly (its aggregates, its detail or brushed rows), in the worksheet
 * of the viewsheet's sandbox.
 */
public abstract class DataVSAQuery extends VSAQuery {
   /**
    * Create a query.
    * @param box the sandbox of the viewsheet.
    * @param vname the absolute name of the assembly.
    * @param detail true for the detail rows of the assembly.
    */
   protected DataVSAQuery(ViewsheetSandbox box, String vname, boolean detail)
      throws Exception
   {
      super(box, vname);
      this.box = box;
      this.vname = vname;
      this.detail = detail;
   }

   /**
    * Get the columns the assembly starts from, of the table it shows.
    */
   public abstract ColumnSelection getDefaultColumnSelection() throws Exception;

   /**
    * Get the tables of the query a materialized view may hold.
    */
   public abstract TableAssembly[] getMVTables() throws Exception;

   /**
    * Get the rows of the query.
    */
   public abstract TableLens getTableLens() throws Exception;

   /**
    * Get the data of the assembly.
    */
   public abstract Object getData() throws Exception;

   /**
    * Get the viewsheet of the sandbox.
    */
   public Viewsheet getViewsheet() {
      return box.getViewsheet();
   }

   /**
    * Check if the query gives the detail rows of the assembly.
    */
   public boolean isShowingDetail() {
      return detail;
   }

   /**
    * Get the lock the query is built and run under.
    */
   protected Object getLock() {
      return box;
   }

   /**
    * Make a copy of a table ready to run for the assembly: it is shown to
    * no user and its public columns are made from its columns.
    */
   protected void normalizeTable(TableAssembly table) {
      table.getTableInfo().setVisible(false);
      table.resetColumnSelection();
   }

   /**
    * Point the groups and aggregates at the columns of the table they are
    * run on, by name; one of a column the table has not is left as it is.
    */
   protected void normalizeAggregates(AggregateInfo ainfo, ColumnSelection cols) {
      for(int i = 0; i < ainfo.getGroupCount(); i++) {
         DataRef col = cols.getAttribute(ainfo.getGroup(i).getName());

         if(col != null) {
            ainfo.getGroup(i).setDataRef(col);
         }
      }

      for(int i = 0; i < ainfo.getAggregateCount(); i++) {
         AggregateRef agg = ainfo.getAggregate(i);
         DataRef col = cols.getAttribute(agg.getName());

         if(col != null) {
            agg.setDataRef(col);
         }
      }
   }

   /**
    * Keep the rows a chart brushes in a table: the conditions of its
    * brushed points are added to the table's runtime conditions.
    */
   protected void setBrushSelection(ChartVSAssembly chart, TableAssembly table) {
      ConditionList conds = chart.getConditionList(
         chart.getBrushSelection(), table.getColumnSelection(false));

      if(!conds.isEmpty()) {
         table.setPreRuntimeConditionList(conds);
      }
   }

   /**
    * Run a table of the worksheet, added to it, and get its rows.
    */
   protected TableLens getTableLens(TableAssembly table) throws Exception {
      return box.getAssetQuerySandbox().getTableLens(table.getName(), 4);
   }

   protected ViewsheetSandbox box;
   protected String vname;
   protected boolean detail;
}
