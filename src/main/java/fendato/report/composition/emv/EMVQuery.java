/*
 * Runs a query against a physical embedded materialized view rather than a database, returning
 * grouped and aggregated rows. getPostBaseTableLens drives the work. getAggregateTable resolves
 * group columns, condition columns and the pre-runtime filter to view positions through
 * findViewColumn. getGroupedAggregateTable then chooses a formula per aggregate and calls the
 * view's selectGroupBy, and applyMapping narrows the result to the table's visible columns. A
 * parent set through setParentQuery must be in place before getTableLens runs: when it is a
 * MirrorQuery, group columns it does not use are dropped and constant formulas are switched off.
 */
package fendato.report.composition.emv;

import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.composition.QueryTreeModel;
import fendato.report.composition.execution.AssetQuery;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.composition.execution.AssetTableLens;
import fendato.report.composition.execution.MirrorQuery;
import fendato.report.composition.optimize.EmbeddedMV;
import fendato.report.filter.ColumnMapFilter;
import fendato.report.filter.Formula;
import fendato.report.filter.MaxFormula;
import fendato.report.filter.MinFormula;
import fendato.report.filter.SumFormula;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.ConditionListWrapper;
import fendato.uql.VariableTable;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.jdbc.UniformSQL;
import fendato.uql.jdbc.XFilterNode;
import fendato.uql.jdbc.util.ConditionListHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that encapsulates a query on an underlying EmbeddedMV.
 *
 */
public class EMVQuery extends AssetQuery {
   /**
    * Creates a new instance of EMVQuery.
    */
   public EMVQuery(TableAssembly table, PhysicalEMV view, EmbeddedMV emv,
                   int permissionLevel, AssetQuerySandbox box, boolean embedded)
   {
      super(permissionLevel, box, embedded);

      this.view = view;
      this.emv = emv;
      this.table = table;
      this.table.update();
   }

   /**
    * Get a table lens for the data of this query.
    *
    * @return a table lens for data.
    */
   public TableLens getTableLens(VariableTable vars) throws Exception {
      return getPostBaseTableLens(vars);
   }

   /**
    * Create a table lens which is the base table for parent layer evaluation.
    */
   protected TableLens getPostBaseTableLens(VariableTable variables)
      throws Exception
   {
      // Only when "mv_debug" debugging is on; the Exception is never thrown, it is built just to
      // print the view together with a stack trace.
      if(ReportLog.isDebugging("mv_debug")) {
         new Exception("the emv is________________________\n" + view).
            printStackTrace();

         StringBuffer buf = new StringBuffer();
         table.print(0, buf);
         System.err.println(buf);
      }

      AggregateInfo ainfo = table.getAggregateInfo();
      AggregateInfo vinfo = emv.getAssembly().getAggregateInfo();
      TableLens aggtable = null;

      // useConstant is true when the view and the table have the same group count. For example,
      // both grouped by 2 columns gives constant formulas, while a view with 3 groups and a table
      // with 2 makes each aggregate use getFormula's MAX, MIN or SUM.
      aggtable = getAggregateTable(variables,
         vinfo.getGroupCount() == ainfo.getGroupCount());

      if(ReportLog.isDebugging("mv_debug")) {
         fendato.report.internal.Util.printTable(aggtable, 10);
      }

      // The mapped table, not the raw aggregate, is what gets wrapped, so callers only see visible
      // selected columns.
      TableLens mtable = applyMapping(aggtable);

      return new AssetTableLens(mtable);
   }

   private TableLens applyMapping(TableLens tlens) throws Exception {
      ColumnSelection cols = getTable().getColumnSelection(true);
      List mapping = new ArrayList();

      // no columns selected. remap to all possible columns
      if(cols.getAttributeCount() == 0) {
         // If the first selection has no attributes, the selection fetched with false is mapped
         // instead.
         cols = getTable().getColumnSelection(false);
      }

      for(int i = 0; i < cols.getAttributeCount(); i++) {
         ColumnRef col = (ColumnRef) cols.getAttribute(i);

         // Hidden columns and columns not found in tlens are skipped silently, so the result may
         // have fewer columns than the selection. Example: selection [A, B hidden, C] over tlens
         // columns [C, A] gives the mapping [1, 0].
         if(!col.isVisible()) {
            continue;
         }

         int idx = AssetUtil.findColumn(tlens, col, false);

         if(idx < 0) {
            continue;
         }

         mapping.add(new Integer(idx));
      }

      int[] arr = new int[mapping.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = ((Integer) mapping.get(i)).intValue();
      }

      return new ColumnMapFilter(tlens, arr);
   }

   /**
    * Get the aggregate table.
    * @param useConstant if true, use the constant formula
    */
   private TableLens getAggregateTable(VariableTable variables,
                                       boolean useConstant) throws Exception
   {
      ColumnSelection acols = table.getColumnSelection(true);
      // vcols starts empty and is handed to the condition handler; whatever columns it holds after
      // buildConditions were added during condition handling.
      ColumnSelection vcols = new ColumnSelection();
      AggregateInfo ainfo = table.getAggregateInfo();

      // With a MirrorQuery parent, each group column that the parent neither groups by nor uses in
      // its pre- or post-conditions is removed from both the aggregate info and acols.
      if(pquery instanceof MirrorQuery) {
         AggregateInfo ainfo2 = pquery.getAggregateInfo();
         ConditionList conds1 = pquery.getPreConditionList();
         ConditionListWrapper conds2 = pquery.getPostConditionList();

         if(ainfo2.getGroupCount() > 0) {
            // Groups are removed from a clone rather than from the aggregate info the table
            // returned.
            ainfo = (AggregateInfo) ainfo.clone();

            // Walking backwards keeps removeGroup(i) from shifting the groups still to be checked.
            // Any removal leaves fewer groups than the view has, so constant formulas are turned
            // off.
            for(int i = ainfo.getGroupCount() - 1; i >= 0; i--) {
               ColumnRef col = (ColumnRef) ainfo.getGroup(i).getDataRef();

               if(!(containsDataRef(ainfo2, conds1, conds2, table, col))) {
                  ainfo.removeGroup(i);
                  acols.removeAttribute(col);
                  useConstant = false;
               }
            }
         }
      }

      table.resetColumnSelection();
      EMVConditionListHandler handler = new EMVConditionListHandler(
         view, acols, vcols, ainfo);
      // top is null when the table has no pre-runtime condition list.
      XFilterNode top = buildConditions(table, variables, handler);
      int ecnt = 0;
      int grcnt = ainfo.getGroupCount();
      int agcnt = ainfo.getAggregateCount();
      boolean[] added = new boolean[vcols.getAttributeCount()];
      int[] vcolarr = new int[vcols.getAttributeCount()];

      // Each condition column is resolved to a view position. Only positions below the view's
      // index count become extra grouping columns. Example: grcnt 2, positions [1, 7] and index
      // count 5 give ecnt 1 and groups [g0, g1, 1].
      for(int i = 0; i < vcolarr.length; i++) {
         vcolarr[i] = findViewColumn(vcols.getAttribute(i));

         if(vcolarr[i] < view.getIndexCount()) {
            added[i] = true;
            ecnt++;
         }
         else {
            added[i] = false;
         }
      }

      int[] groups = new int[grcnt + ecnt];
      // attrs holds names for real groups and aggregates only; the extra condition groups get no
      // name, and the aggregate names are filled in later at grcnt + i.
      String[] attrs = new String[grcnt + agcnt];

      for(int i = 0; i < grcnt; i++) {
         GroupRef group = ainfo.getGroup(i);
         groups[i] = findViewColumn(group.getDataRef());
         attrs[i] = group.getEntity();
      }

      int j = grcnt;

      for(int i = 0; i < vcolarr.length; i++) {
         if(added[i]) {
            groups[j++] = vcolarr[i];
         }
      }

      return getGroupedAggregateTable(
         grcnt, agcnt, groups, attrs, top, useConstant);
   }

   /**
    * Check if one data ref is used in this query.
    */
   private boolean containsDataRef(AggregateInfo ainfo,
      ConditionListWrapper preConditionList,
      ConditionListWrapper postConditionList,
      TableAssembly table, ColumnRef col)
   {
      // The column is translated to the name it has outside this table, then compared with the
      // parent's groups and with its condition attributes.
      DataRef ref = AssetUtil.getOuterAttribute(table.getName(), col);

      for(int i = 0; i < ainfo.getGroupCount(); i++) {
         if(ainfo.getGroup(i).getDataRef().equals(ref)) {
            return true;
         }
      }

      if(containsDataRef(preConditionList, ref)) {
         return true;
      }

      if(containsDataRef(postConditionList, ref)) {
         return true;
      }

      return false;
   }

   /**
    * Check if one data ref is used in a condition list.
    */
   private boolean containsDataRef(ConditionListWrapper wrapper, DataRef ref) {
      if(wrapper == null) {
         return false;
      }

      ConditionList list = wrapper.getConditionList();

      // Only even positions are read as condition items; the odd positions between them are
      // skipped.
      for(int i = 0; i < list.getSize(); i += 2) {
         if(ref.equals(list.getConditionItem(i).getAttribute())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Convert from a formula named by the AggregateFormula.
    * @param formula the aggregate formula name to be converted,
    * recognized names include AggregateFormula.MAX, MIN and SUM.
    * @return the Formula object that acts in the appropriate fashion.
    */
   private static Formula getFormula(AggregateFormula formula) {
      // Any formula other than these three raises a RuntimeException, which aborts building the
      // table.
      if(formula.equals(AggregateFormula.MAX)) {
         return new MaxFormula();
      }
      else if(formula.equals(AggregateFormula.MIN)) {
         return new MinFormula();
      }
      else if(formula.equals(AggregateFormula.SUM)) {
         return new SumFormula();
      }
      else {
         throw new RuntimeException("Unsupported formula found: " + formula);
      }
   }

   /**
    * Looks up the grouped aggregate table that matches the passed in
    * info.
    */
   private TableLens getGroupedAggregateTable(
      int grcnt, int agcnt, int[] groups,
      String[] attrs, XFilterNode top, boolean useConstant)
      throws Exception
   {
      AggregateInfo ainfo = table.getAggregateInfo();
      int[] aggrs = new int[agcnt];
      Formula[] formulas = new Formula[agcnt];

      for(int i = 0; i < agcnt; i++) {
         AggregateRef aref = ainfo.getAggregate(i);

         // Under useConstant, every aggregate gets a ConstantFormula whatever its own formula is.
         if(useConstant) {
            formulas[i] = new ConstantFormula();
         }
         else {
            formulas[i] = getFormula(aref.getFormula());
         }

         DataRef ref = aref.getDataRef();
         attrs[grcnt + i] = aref.getEntity();
         // Throws IllegalArgumentException if the aggregated column is not in the view.
         aggrs[i] = findViewColumn(ref);
      }

      return view.selectGroupBy(
         attrs, groups, aggrs, formulas, null, top, grcnt);
   }

   /**
    * Gets the name by which the column should be known (as it will be
    * returned) with all its proper case and aliasing.
    */
   private String getColumnName(DataRef ref) {
      String name = null;

      // An alias, when a ColumnRef has one, takes precedence over the attribute name.
      if(ref instanceof ColumnRef && ((ColumnRef) ref).getAlias() != null) {
         name = ((ColumnRef) ref).getAlias();
      }
      else {
         name = ref.getAttribute();
      }

      return name;
   }

   /**
    * Gets the name by which the column is referred to in the view,
    * with all its proper case.
    */
   private String getColumnIdentifier(DataRef ref) {
      return AssetUtil.getAttributeString(ref);
   }

   /**
    * Finds the position of the given column in this view.
    *
    * @throws IllegalArgumentException if the column does not exist
    * in the view.
    */
   private int findViewColumn(DataRef ref) {
      String name = getColumnName(ref);
      String ident = getColumnIdentifier(ref);
      // The view receives both the display name and the full attribute identifier. A negative
      // index is reported with the display name.
      int idx = view.findColumn(name, ident);

      if(idx < 0) {
         throw new IllegalArgumentException("Column not found: " + name);
      }

      return idx;
   }

   private XFilterNode buildConditions(TableAssembly table,
                                       VariableTable variables,
                                       ConditionListHandler handler)
      throws Exception
   {
      ConditionListWrapper wrapper = table.getPreRuntimeConditionList();
      ConditionList conditionList = null;
      XFilterNode filter = null;

      if(wrapper == null) {
         return null;
      }

      conditionList = wrapper.getConditionList();
      // Conversion goes through the inherited createXFilterNode, using the handler that also
      // collects condition columns into vcols.
      filter = createXFilterNode(handler, conditionList, null, variables);

      return filter;
   }

   protected TableAssembly getTable() {
      return table;
   }

   protected boolean mergeFrom(VariableTable vars) {
      return true;
   }

   protected String getMergedTableName(ColumnRef col) {
      return null;
   }

   public void validateColumnSelection() {
   }

   protected ColumnSelection getDefaultColumnSelection0() {
      return new ColumnSelection();
   }

   protected boolean isSourceMergeable() {
      return false;
   }

   /**
    * Gets column name in database.
    *
    * @param attr attribute ref.
    */
   protected String getAttributeColumn(AttributeRef attr) {
      return null;
   }

   protected String getAlias(ColumnRef ref) {
      return null;
   }

   public JDBCQuery getQuery() {
      return null;
   }

   protected UniformSQL getUniformSQL() {
      return null;
   }

   public QueryTreeModel.QueryNode getQueryPlan() throws Exception {
      StringBuffer buf = new StringBuffer();

      // The plan node is labelled with the catalog's localized text followed by a period.
      buf.append(catalog.getString("EmbeddedMV Query"));
      buf.append(".");

      return getQueryNode(buf.toString());
   }

   /**
    * Set the parent query.
    */
   public void setParentQuery(AssetQuery pquery) {
      this.pquery = pquery;
   }

   public String getCatalog() {
      return null;
   }

   /**
    * Get the path of query asset icon.
    * @return the path of icon file.
    */
   protected String getIconPath() {
      return "/fendato/report/design/composition/images/mv.png";
   }

   private TableAssembly table = null;
   private PhysicalEMV view;
   private EmbeddedMV emv;
   private AssetQuery pquery; // parent query
}
