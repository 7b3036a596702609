package fendato.report.composition.execution;

import fendato.report.TableLens;
import fendato.report.composition.QueryTreeModel;
import fendato.report.filter.AverageFormula;
import fendato.report.filter.ColumnMapFilter;
import fendato.report.filter.ConditionFilter;
import fendato.report.filter.ConditionGroup;
import fendato.report.filter.CorrelationFormula;
import fendato.report.filter.CountFormula;
import fendato.report.filter.CovarianceFormula;
import fendato.report.filter.DistinctCountFormula;
import fendato.report.filter.Formula;
import fendato.report.filter.Formula2;
import fendato.report.filter.MaxFormula;
import fendato.report.filter.MinFormula;
import fendato.report.filter.PopulationStandardDeviationFormula;
import fendato.report.filter.PopulationVarianceFormula;
import fendato.report.filter.SortFilter;
import fendato.report.filter.StandardDeviationFormula;
import fendato.report.filter.SumFormula;
import fendato.report.filter.VarianceFormula;
import fendato.report.filter.WeightedAverageFormula;
import fendato.report.internal.Util;
import fendato.report.lens.DefaultTableLens;
import fendato.report.lens.MaxRowsTableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.ConditionListWrapper;
import fendato.uql.VariableTable;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.ConcatenatedTableAssembly;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.MirrorTableAssembly;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.SortRef;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;
import fendato.uql.jdbc.UniformSQL;
import fendato.uql.jdbc.XFilterNode;
import fendato.uql.jdbc.util.ConditionListHandler;

import fendato.util.Catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AssetQuery runs a worksheet table. The table's base data (its embedded
 * rows, the rows of the source it is bound to, or the rows of the tables it
 * is made of) is filtered by the pre
 * conditions, grouped and summarized by the aggregate info when the table
 * shows aggregated rows, filtered by the post conditions, sorted, cut to
 * the most rows, and reduced to the table's visible public columns.
 */
public abstract class AssetQuery {
   /**
    * Create a query.
    * @param mode the mode the query runs in.
    * @param box the sandbox of the worksheet.
    * @param stable true if the query runs for a stable (embedded) use.
    */
   protected AssetQuery(int mode, AssetQuerySandbox box, boolean stable) {
      this.mode = mode;
      this.box = box;
      this.stable = stable;
   }

   /**
    * Create the query of a worksheet table.
    * @param table the table.
    * @param mode the mode the query runs in.
    * @param box the sandbox of the worksheet.
    * @param stable true if the query runs for a stable (embedded) use.
    * @param ts the time the query's data must be newer than, -1 for any.
    */
   public static AssetQuery createAssetQuery(TableAssembly table, int mode,
                                             AssetQuerySandbox box, boolean stable,
                                             long ts) throws Exception
   {
      if(table instanceof EmbeddedTableAssembly) {
         return new EmbeddedQuery((EmbeddedTableAssembly) table, mode, box, stable);
      }
      else if(table instanceof MirrorTableAssembly) {
         return new MirrorQuery((MirrorTableAssembly) table, mode, box, stable);
      }
      else if(table instanceof JoinTableAssembly ||
              table instanceof ConcatenatedTableAssembly)
      {
         return new ComposedQuery((ComposedTableAssembly) table, mode, box, stable);
      }
      else if(table instanceof BoundTableAssembly) {
         return new BoundQuery((BoundTableAssembly) table, mode, box, stable);
      }

      throw new Exception("No query runs a table of " + table.getClass().getName() +
         ": " + table.getName());
   }

   /**
    * Get the table the query runs.
    */
   protected abstract TableAssembly getTable();

   /**
    * Check if the query can be merged into one SQL query of its data
    * source (a table bound to a physical table of a JDBC data source).
    */
   public boolean isQueryMergeable() throws Exception {
      return false;
   }

   /**
    * Merge the query into the SQL query of its data source: the select of
    * the table's columns; its conditions, groups and sorts run on the rows
    * the select gives. A query that can't be merged keeps no SQL query.
    * @param vars the variables the query runs with.
    */
   public void merge(VariableTable vars) throws Exception {
   }

   /**
    * Get the SQL query the query was merged into, null if none.
    */
   public JDBCQuery getQuery() {
      return null;
   }

   /**
    * Get the catalog of the database the merged query reads, null if none
    * is named.
    */
   public String getCatalog() {
      return null;
   }

   /**
    * Check if the merged SQL query holds subqueries. A merged query selects
    * from one table, so it holds none.
    */
   public boolean isComposite() {
      return false;
   }

   /**
    * Get the base data of the table, its header row first.
    */
   protected TableLens getBaseTableLens(VariableTable vars) throws Exception {
      throw new UnsupportedOperationException("No base data: " + getTable().getName());
   }

   /**
    * Get the plan of the query: a node telling what it runs.
    */
   public QueryTreeModel.QueryNode getQueryPlan() throws Exception {
      return getQueryNode(catalog.getString("Query") + " " + getTable().getName());
   }

   /**
    * Create a node of a query plan.
    * @param desc the description of the step.
    */
   protected QueryTreeModel.QueryNode getQueryNode(String desc) {
      return new QueryTreeModel.QueryNode(desc);
   }

   /**
    * Set the depth of the query in the plan it is shown in: the top query 0,
    * each query it runs one deeper.
    */
   public void setLevel(int level) {
      this.level = level;
   }

   /**
    * Get the depth of the query in the plan it is shown in.
    */
   public int getLevel() {
      return level;
   }

   /**
    * Get the mode the query runs in.
    */
   public int getMode() {
      return mode;
   }

   /**
    * Get the sandbox of the worksheet.
    */
   public AssetQuerySandbox getSandbox() {
      return box;
   }

   /**
    * Get the grouping and aggregates of the table.
    */
   public AggregateInfo getAggregateInfo() {
      return getTable().getAggregateInfo();
   }

   /**
    * Get the conditions applied before aggregation.
    */
   public ConditionList getPreConditionList() {
      return getTable().getPreConditionList().getConditionList();
   }

   /**
    * Get the conditions applied after aggregation.
    */
   public ConditionListWrapper getPostConditionList() {
      return getTable().getPostConditionList();
   }

   /**
    * Create the filter tree of a condition list.
    */
   protected XFilterNode createXFilterNode(ConditionListHandler handler, ConditionList conds,
                                           UniformSQL sql, VariableTable vars)
      throws Exception
   {
      return handler.createXFilterNode(conds, sql, vars);
   }

   /**
    * Get the data of the table.
    * @param vars the variables the conditions take their values from.
    */
   public TableLens getTableLens(VariableTable vars) throws Exception {
      TableLens lens = getPostBaseTableLens(vars);
      lens = filter(lens, getPostConditionList(), vars);
      lens = filter(lens, getTable().getPostRuntimeConditionList(), vars);
      lens = sort(lens, getTable().getSortInfo());

      if(getTable().getMaxRows() > 0) {
         lens = new MaxRowsTableLens(lens, getTable().getMaxRows());
      }

      List refs = new ArrayList();
      AssetTableLens result = new AssetTableLens(mapColumns(lens, refs));

      for(int i = 0; i < refs.size(); i++) {
         result.setColumnIdentifier(i, AssetUtil.getAttributeString((DataRef) refs.get(i)));
      }

      return result;
   }

   /**
    * Get a table whose header row holds the names of the columns of a
    * selection (the alias, else the attribute), column for column, with
    * the columns' full names as their identifiers.
    */
   public static TableLens fixColumnHeaders(TableLens lens, ColumnSelection columns) {
      AssetTableLens table = new AssetTableLens(lens);
      int n = Math.min(lens.getColCount(), columns.getAttributeCount());

      for(int i = 0; i < n && lens.moreRows(0); i++) {
         DataRef col = columns.getAttribute(i);
         String alias = col instanceof ColumnRef ? ((ColumnRef) col).getAlias() : null;
         table.setObject(0, i, alias != null ? alias : col.getAttribute());
         table.setColumnIdentifier(i, AssetUtil.getAttributeString(col));
      }

      return table;
   }

   /**
    * Get the data of the table before the post conditions: the base data
    * filtered by the pre conditions and aggregated.
    */
   protected TableLens getPostBaseTableLens(VariableTable vars) throws Exception {
      TableLens lens = getBaseTableLens(vars);
      Worksheet ws = getTable().getWorksheet();
      int max = ws == null ? 0 : ws.getWorksheetInfo().getDesignMaxRows();

      if(max > 0) {
         lens = new MaxRowsTableLens(lens, max);
      }

      lens = filter(lens, getPreConditionList(), vars);
      lens = filter(lens, getTable().getPreRuntimeConditionList(), vars);
      AggregateInfo ainfo = getAggregateInfo();

      if(getTable().isAggregate() && !ainfo.isEmpty()) {
         lens = aggregate(lens, ainfo);
      }

      return lens;
   }

   /**
    * Keep the rows that meet a condition list.
    */
   private static TableLens filter(TableLens lens, ConditionListWrapper wrapper,
                                   VariableTable vars) {
      if(wrapper == null || wrapper.isEmpty()) {
         return lens;
      }

      ConditionList list = (ConditionList) wrapper.getConditionList().clone();

      if(vars != null) {
         list.replaceVariables(vars);
      }

      return new ConditionFilter(lens, new ConditionGroup(lens, list));
   }

   /**
    * Group the rows: one row for each distinct value of the group columns,
    * in the order they first come, with the group values and the aggregate
    * results.
    */
   private static TableLens aggregate(TableLens lens, AggregateInfo ainfo) throws Exception {
      int gcnt = ainfo.getGroupCount();
      int acnt = ainfo.getAggregateCount();
      int[] gcols = new int[gcnt];
      int[] acols = new int[acnt];
      int[] scols = new int[acnt];
      Object[] header = new Object[gcnt + acnt];

      for(int i = 0; i < gcnt; i++) {
         gcols[i] = findColumn(lens, ainfo.getGroup(i).getDataRef());
         header[i] = ainfo.getGroup(i).getName();
      }

      for(int i = 0; i < acnt; i++) {
         AggregateRef agg = ainfo.getAggregate(i);
         acols[i] = findColumn(lens, agg.getDataRef());
         scols[i] = agg.getSecondaryColumn() == null ? -1 :
            findColumn(lens, agg.getSecondaryColumn());
         header[gcnt + i] = agg.getName();
      }

      Map groups = new LinkedHashMap();
      int hrows = lens.getHeaderRowCount();

      for(int r = hrows; lens.moreRows(r); r++) {
         Object[] key = new Object[gcnt];

         for(int i = 0; i < gcnt; i++) {
            key[i] = lens.getObject(r, gcols[i]);
         }

         List gkey = Arrays.asList(key);
         Formula[] formulas = (Formula[]) groups.get(gkey);

         if(formulas == null) {
            formulas = new Formula[acnt];

            for(int i = 0; i < acnt; i++) {
               formulas[i] = createFormula(ainfo.getAggregate(i).getFormula(), scols[i]);
            }

            groups.put(gkey, formulas);
         }

         for(int i = 0; i < acnt; i++) {
            Object val = lens.getObject(r, acols[i]);

            if(formulas[i] instanceof Formula2) {
               ((Formula2) formulas[i]).addValue(
                  new Object[] {val, lens.getObject(r, scols[i])});
            }
            else {
               formulas[i].addValue(val);
            }
         }
      }

      List rows = new ArrayList();
      rows.add(header);

      for(Object obj : groups.entrySet()) {
         Map.Entry entry = (Map.Entry) obj;
         Object[] row = new Object[gcnt + acnt];
         List key = (List) entry.getKey();
         Formula[] formulas = (Formula[]) entry.getValue();

         for(int i = 0; i < gcnt; i++) {
            row[i] = key.get(i);
         }

         for(int i = 0; i < acnt; i++) {
            row[gcnt + i] = formulas[i].getResult();
         }

         rows.add(row);
      }

      DefaultTableLens result = new DefaultTableLens((Object[][]) rows.toArray(new Object[0][]));
      result.setHeaderRowCount(1);
      return result;
   }

   /**
    * Create the formula of an aggregate.
    * @param col the column of the second value of a two column formula.
    */
   static Formula createFormula(AggregateFormula formula, int col) throws Exception {
      if(formula == AggregateFormula.SUM) {
         return new SumFormula();
      }
      else if(formula == AggregateFormula.AVG) {
         return new AverageFormula();
      }
      else if(formula == AggregateFormula.MAX) {
         return new MaxFormula();
      }
      else if(formula == AggregateFormula.MIN) {
         return new MinFormula();
      }
      else if(formula == AggregateFormula.COUNT_ALL) {
         return new CountFormula();
      }
      else if(formula == AggregateFormula.COUNT_DISTINCT) {
         return new DistinctCountFormula();
      }
      else if(formula == AggregateFormula.VARIANCE) {
         return new VarianceFormula();
      }
      else if(formula == AggregateFormula.POPULATION_VARIANCE) {
         return new PopulationVarianceFormula();
      }
      else if(formula == AggregateFormula.STANDARD_DEVIATION) {
         return new StandardDeviationFormula();
      }
      else if(formula == AggregateFormula.POPULATION_STANDARD_DEVIATION) {
         return new PopulationStandardDeviationFormula();
      }
      else if(formula == AggregateFormula.WEIGHTED_AVG) {
         return new WeightedAverageFormula(col);
      }
      else if(formula == AggregateFormula.CORRELATION) {
         return new CorrelationFormula(col);
      }
      else if(formula == AggregateFormula.COVARIANCE) {
         return new CovarianceFormula(col);
      }

      throw new Exception("Aggregate formula not supported: " + formula);
   }

   /**
    * Sort the rows by the sort info.
    */
   private static TableLens sort(TableLens lens, SortInfo sinfo) {
      List cols = new ArrayList();
      List asc = new ArrayList();

      for(int i = 0; i < sinfo.getSortCount(); i++) {
         SortRef sort = sinfo.getSort(i);
         int col = findColumn(lens, sort.getDataRef());

         if(col >= 0 && sort.getOrder() != 0) {
            cols.add(Integer.valueOf(col));
            asc.add(Boolean.valueOf(sort.getOrder() == 1));
         }
      }

      if(cols.size() == 0) {
         return lens;
      }

      int[] carr = new int[cols.size()];
      boolean[] aarr = new boolean[cols.size()];

      for(int i = 0; i < carr.length; i++) {
         carr[i] = ((Integer) cols.get(i)).intValue();
         aarr[i] = ((Boolean) asc.get(i)).booleanValue();
      }

      return new SortFilter(lens, carr, aarr);
   }

   /**
    * Keep the visible public columns of the table, in their order; a table
    * without public columns keeps its private ones.
    * @param refs the columns kept are added to it.
    */
   private TableLens mapColumns(TableLens lens, List refs) {
      ColumnSelection cols = getTable().getColumnSelection(true);

      if(cols.getAttributeCount() == 0) {
         cols = getTable().getColumnSelection(false);
      }

      List map = new ArrayList();

      for(int i = 0; i < cols.getAttributeCount(); i++) {
         DataRef ref = cols.getAttribute(i);

         if(ref instanceof ColumnRef && !((ColumnRef) ref).isVisible()) {
            continue;
         }

         int col = findColumn(lens, ref);

         if(col >= 0) {
            map.add(Integer.valueOf(col));
            refs.add(ref);
         }
      }

      int[] arr = new int[map.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = ((Integer) map.get(i)).intValue();
      }

      return new ColumnMapFilter(lens, arr);
   }

   /**
    * Find the column of a data reference: by its name, else by the name of
    * the column it wraps.
    */
   private static int findColumn(TableLens lens, DataRef ref) {
      int col = Util.findColumn(lens, ref);

      if(col < 0 && ref instanceof ColumnRef) {
         col = Util.findColumn(lens, ((ColumnRef) ref).getDataRef());
      }

      return col;
   }

   /**
    * Get a table with the data of another, without its formats: the header
    * row and the cell values only.
    */
   public static TableLens shuckOffFormat(TableLens lens) {
      DefaultTableLens table = new DefaultTableLens(lens, false);
      table.setHeaderRowCount(lens.getHeaderRowCount());
      return table;
   }

   /**
    * The catalog the texts of the query plan are localized by.
    */
   protected Catalog catalog = Catalog.getCatalog();
   private int mode;
   private AssetQuerySandbox box;
   private boolean stable;
   private int level;
}
