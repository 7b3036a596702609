package fendato.report.composition.execution;

import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.CrosstabVSAssembly;
import fendato.uql.viewsheet.EmbeddedTableVSAssembly;
import fendato.uql.viewsheet.InputVSAssembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.VSAggregateRef;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.VSCrosstabInfo;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.VSChartInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
      AggregateInfo ainfo = getAggregateInfo(base.getColumnSelection(false));

      if(ainfo != null) {
         base.setAggregateInfo(ainfo);
      }

      ws.addAssembly(base);
      return new TableAssembly[] {base};
   }

   /**
    * Get the groups and aggregates a chart or a crosstab summarizes its
    * table by, on the columns of the table: its dimensions and its
    * aggregated measures. Null for another assembly, or one that aggregates
    * no column of the table.
    */
   private AggregateInfo getAggregateInfo(ColumnSelection cols) {
      VSAssembly assembly = getAssembly();
      List refs = new ArrayList();

      if(assembly instanceof ChartVSAssembly) {
         VSChartInfo cinfo = ((ChartVSAssembly) assembly).getVSChartInfo();
         refs.addAll(Arrays.asList(cinfo.getXFields()));
         refs.addAll(Arrays.asList(cinfo.getYFields()));
      }
      else if(assembly instanceof CrosstabVSAssembly &&
              ((CrosstabVSAssembly) assembly).getVSCrosstabInfo() != null)
      {
         VSCrosstabInfo xinfo = ((CrosstabVSAssembly) assembly).getVSCrosstabInfo();
         refs.addAll(Arrays.asList(xinfo.getRuntimeRowHeaders()));
         refs.addAll(Arrays.asList(xinfo.getRuntimeColHeaders()));
         refs.addAll(Arrays.asList(xinfo.getRuntimeAggregates()));
      }

      AggregateInfo ainfo = new AggregateInfo();

      for(int i = 0; i < refs.size(); i++) {
         Object ref = refs.get(i);
         DataRef col = null;

         if(ref instanceof VSAggregateRef && ((VSAggregateRef) ref).getFormula() != null) {
            VSAggregateRef agg = (VSAggregateRef) ref;
            col = getColumn(cols, agg.getDataRef() != null ?
               agg.getDataRef().getAttribute() : agg.getColumnValue());

            if(col != null) {
               ainfo.addAggregate(new AggregateRef(col, agg.getFormula()));
            }
         }
         else if(ref instanceof VSDimensionRef) {
            VSDimensionRef dim = (VSDimensionRef) ref;
            col = getColumn(cols, dim.getDataRef() != null ?
               dim.getDataRef().getAttribute() : dim.getGroupColumnValue());

            if(col != null && !ainfo.containsGroup(col)) {
               ainfo.addGroup(new GroupRef(col));
            }
         }
      }

      return ainfo.getAggregateCount() == 0 ? null : ainfo;
   }

   /**
    * Find the column of a table of a name or of an attribute of the name.
    */
   private static DataRef getColumn(ColumnSelection cols, String name) {
      DataRef col = name == null ? null : cols.getAttribute(name);

      for(int i = 0; name != null && col == null && i < cols.getAttributeCount(); i++) {
         if(name.equals(cols.getAttribute(i).getAttribute())) {
            col = cols.getAttribute(i);
         }
      }

      return col;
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
