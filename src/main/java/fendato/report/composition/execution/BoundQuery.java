package fendato.report.composition.execution;

import fendato.report.TableLens;
import fendato.report.XSessionManager;
import fendato.report.composition.QueryTreeModel;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.QueryGenerator;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.lens.xnode.XNodeTableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ConditionAssembly;
import fendato.uql.asset.PhysicalBoundTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.jdbc.UniformSQL;

import java.util.ArrayList;
import java.util.List;

/**
 * BoundQuery runs a table bound to a source outside the worksheet: a query of
 * the query registry, a logical model of a data model, or a physical table of
 * a JDBC data source. The source's query runs in the data service session
 * with the sandbox's variables; its rows are the base data. The table's
 * conditions, with those of the condition assemblies it takes, its grouping,
 * sorting and columns apply to them as to any table.
 */
public class BoundQuery extends AssetQuery {
   /**
    * Create the query of a bound table.
    */
   public BoundQuery(BoundTableAssembly table, int mode, AssetQuerySandbox box,
                     boolean stable)
   {
      super(mode, box, stable);
      this.table = table;
   }

   @Override
   protected TableAssembly getTable() {
      return table;
   }

   /**
    * Get the conditions applied before aggregation: the table's own and
    * those of the condition assemblies it takes, all to be met.
    */
   @Override
   public ConditionList getPreConditionList() {
      String[] names = table.getConditionAssemblyNames();

      if(names.length == 0) {
         return super.getPreConditionList();
      }

      List lists = new ArrayList();
      lists.add(super.getPreConditionList());

      for(int i = 0; i < names.length; i++) {
         Assembly assembly = table.getWorksheet().getAssembly(names[i]);

         if(assembly instanceof ConditionAssembly) {
            lists.add(((ConditionAssembly) assembly).getConditionList());
         }
      }

      return AssetUtil.mergeConditionList(lists, JunctionOperator.AND);
   }

   /**
    * Get the plan of the query, with the query of the source under it.
    */
   @Override
   public QueryTreeModel.QueryNode getQueryPlan() throws Exception {
      QueryTreeModel.QueryNode node = super.getQueryPlan();
      XQuery query = createXQuery();
      node.addNode(getQueryNode(query instanceof JDBCQuery ?
         ((JDBCQuery) query).getSQLAsString() : table.getSourceInfo().toString()));
      return node;
   }

   /**
    * Get the rows of the source, its column names first.
    */
   @Override
   protected TableLens getBaseTableLens(VariableTable vars) throws Exception {
      XSessionManager mgr = XSessionManager.getSessionManager();
      VariableTable qvars = vars == null ? new VariableTable() : (VariableTable) vars.clone();
      return new XNodeTableLens(mgr.getDataService().execute(
         mgr.getSession(), createXQuery(), qvars, getSandbox().getUser()));
   }

   /**
    * Create the query of the source: the named query, the query of the
    * model's columns made as a report binding's, or a select of the
    * physical table's columns.
    */
   private XQuery createXQuery() throws Exception {
      SourceInfo sinfo = table.getSourceInfo();
      ColumnSelection cols = new ColumnSelection();
      ColumnSelection all = table.getColumnSelection(false);

      for(int i = 0; i < all.getAttributeCount(); i++) {
         DataRef ref = all.getAttribute(i);

         if(!ref.isExpression()) {
            cols.addAttribute(ref instanceof ColumnRef ? ((ColumnRef) ref).getDataRef() : ref);
         }
      }

      if(!(table instanceof PhysicalBoundTableAssembly)) {
         BindingAttr battr = new BindingAttr();
         battr.setSourceAttr(new SourceAttr(sinfo.getType() == SourceInfo.MODEL ?
            SourceAttr.MODEL : SourceAttr.NORMAL, sinfo.getPrefix(), sinfo.getSource()));
         battr.getColumnSelectionAttr().setColumnSelection(cols);
         battr.getColumnSelectionAttr().setQueryColumnSelection(cols);
         return QueryGenerator.getXQuery(battr, null, null, null, getSandbox().getUser());
      }

      JDBCDataSource ds = (JDBCDataSource) XFactory.getRepository().getDataSource(
         sinfo.getPrefix());

      if(ds == null) {
         throw new Exception("Data source not found: " + sinfo.getPrefix());
      }

      String schema = sinfo.getProperty("__schema__");
      String tname = schema == null || schema.length() == 0 ||
         sinfo.getSource().indexOf('.') >= 0 ? sinfo.getSource() :
         schema + "." + sinfo.getSource();
      UniformSQL sql = new UniformSQL();
      sql.setDataSource(ds);
      sql.addTable(tname, null);

      for(int i = 0; i < cols.getAttributeCount(); i++) {
         sql.addColumn(cols.getAttribute(i).getAttribute(), null);
      }

      if(cols.getAttributeCount() == 0) {
         sql.addColumn("*", null);
      }

      sql.setParsed(true);
      JDBCQuery query = new JDBCQuery();
      query.setName(table.getName());
      query.setDataSource(ds);
      query.setSQLDefinition(sql);
      return query;
   }

   /**
    * A table bound to a physical table of a JDBC data source is merged.
    */
   @Override
   public boolean isQueryMergeable() {
      return table instanceof PhysicalBoundTableAssembly;
   }

   /**
    * Merge the query into the select of the physical table's columns.
    */
   @Override
   public void merge(VariableTable vars) throws Exception {
      query = isQueryMergeable() ? (JDBCQuery) createXQuery() : null;
   }

   /**
    * Get the select the query was merged into, null if none.
    */
   @Override
   public JDBCQuery getQuery() {
      return query;
   }

   /**
    * Get the catalog the physical table was picked from, null if none.
    */
   @Override
   public String getCatalog() {
      return table.getSourceInfo().getProperty("__catalog__");
   }

   private BoundTableAssembly table;
   private JDBCQuery query;
}
