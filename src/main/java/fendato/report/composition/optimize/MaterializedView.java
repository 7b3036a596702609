package fendato.report.composition.optimize;

import fendato.report.ReportLog;
import fendato.report.composition.execution.AssetQuery;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.ColumnSelection;
import fendato.uql.VariableTable;
import fendato.uql.XNode;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.jdbc.SQLHelper;
import fendato.uql.jdbc.SelectTable;
import fendato.uql.jdbc.UniformSQL;
import fendato.uql.path.XSelection;
import fendato.uql.util.XUtil;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * MaterializedView stores the sql of a materialized view. It is used to select
 * the most qualified view for the queries.
 */
public class MaterializedView implements XMLSerializable, Comparable, Serializable {
   /**
    * These are bit flags, and both hit kinds carry the HIT bit: PARTIAL_HIT is 2|1 = 3 and
    * TOTAL_HIT is 4|1 = 5. So (x & HIT) == HIT holds for either kind, while (x & PARTIAL_HIT) ==
    * PARTIAL_HIT holds only for 3, because 5 & 3 = 1.
    */
   public static final int NOT_HIT = 0;
   public static final int HIT = 1;
   public static final int PARTIAL_HIT = 1 << 1 | HIT;
   public static final int TOTAL_HIT = 1 << 2 | HIT;

   /**
    * Create a materialized view, an embedded one if mode is 2.
    */
   public static MaterializedView createMV(int mode, UniformSQL sql,
      String ds, String stmt, String pstmt, TableAssembly ass)
   {
      MaterializedView mv;

      // Mode 2 builds the embedded kind, the same value isEmbeddedMV in OptimizationDescriptor
      // tests for.
      if(mode == 2) {
         mv = new EmbeddedMV(sql, ds, stmt, pstmt, ass);
      }
      else {
         mv = new MaterializedView(sql, ds, stmt, pstmt);
      }

      // ass must not be null. The table name is taken from it for both kinds of view.
      mv.setTable(ass.getName());
      return mv;
   }


   /**
    * Check if the materialized view supports the aggregate.
    */
   public static boolean supportsAggregate(int mode, AggregateFormula formula) {
      // Only mode 2 limits formulas. Every other mode accepts any formula, including null.
      if(mode != 2) {
         return true;
      }

      if(formula == null) {
         return false;
      }

      return formula.equals(AggregateFormula.COUNT_ALL) ||
         formula.equals(AggregateFormula.MAX) ||
         formula.equals(AggregateFormula.MIN) ||
         formula.equals(AggregateFormula.SUM) ||
         formula.equals(AggregateFormula.SUMSQ) ||
         formula.equals(AggregateFormula.SUMWT);
   }

   public MaterializedView() {
      super();
   }

   public MaterializedView(UniformSQL sql, String ds, String statement,
      String pstatement)
   {
      this();

      this.sql = sql;
      this.ds = ds;
      this.statement = statement;
      this.pstatement = pstatement;
   }

   /**
    * Get the name of the materialized view.
    */
   public String getName() {
      // The name depends only on ds and statement, so equals, hashCode and compareTo ignore sql,
      // table and worksheet. A null ds hashes as the text "null".
      int hash = (ds + "_" + statement).hashCode();
      String name = FENDATO_MV_PREFIX + Math.abs(hash);

      // "IMV" plus at most ten digits is 13 characters, e.g. IMV2147483647, so the cut to 30 only
      // matters if the public prefix is reassigned to something longer.
      if(name.length() > 30) {
         return name.substring(0, 30);
      }

      return name;
   }

   /**
    * Get the row count.
    */
   public int getRowCount() {
      return Integer.MAX_VALUE;
   }

   /**
    * Get the uniform sql query.
    */
   public UniformSQL getSQL() {
      return sql;
   }

   /**
    * Get datasource associated with this materialized view.
    */
   public String getDataSource() {
      return ds;
   }

   /**
    * Get the logical statement of the materialized view.
    */
   public String getStatement() {
      return statement;
   }

   /**
    * Get the physical statement of the materialized view.
    */
   public String getPhysicalStatement() {
      return pstatement;
   }

   /**
    * Set The physical statement of the materialized view.
    */
   public void setPhysicalStatement(String pstatement) {
      this.pstatement = pstatement;
   }

   /**
    * Set the sql table used for materialization.
    */
   public void setTable(String table) {
      this.table = table;
   }

   /**
    * Get the name of the table.
    */
   public String getTable() {
      return table;
   }

   /**
    * Set the worksheet for the sql table (used for materialization).
    */
   public void setWorksheet(Worksheet ws) {
      this.ws = ws;
   }


   /**
    * Get the worksheet.
    */
   public Worksheet getWorksheet() {
      return ws;
   }

   /**
    * Set variable table.
    */
   public void setVariableTable(VariableTable vars) {
      this.vars = vars;
   }

   /**
    * Get variable table.
    */
   public VariableTable getVariableTable() {
      return vars;
   }

   /**
    * Set user.
    */
   public void setUser(String user) {
      this.user = user;
   }

   /**
    * Get user.
    */
   public String getUser() {
      return user;
   }

   public int getType() {
      // hit and isSubMV0 never match views whose type differs.
      return 1;
   }

   /**
    * Get the sql table assebmly.
    */
   public TableAssembly getAssembly() {
      // Returns null until both the worksheet and the table name are set.
      return ws == null || table == null ? null :
         (TableAssembly) ws.getAssembly(table);
   }

   /**
    * Get the information of the materialized view.
    */
   public String getInfo() {
      // A non-empty statement takes precedence over the grouping and aggregate listing.
      if(statement != null && statement.length() > 0) {
         return statement;
      }

      TableAssembly table = getAssembly();

      if(table == null) {
         return "";
      }

      String info = "";
      AggregateInfo ainfo = table.getAggregateInfo();

      info += "Grouping:\n";

      for(int i = 0; i < ainfo.getGroupCount(); i++) {
         info += "  " + ainfo.getGroup(i).getAttribute() + "\n";
      }

      info += "Aggregate:\n";

      for(int i = 0; i < ainfo.getAggregateCount(); i++) {
         info += "  " + ainfo.getAggregate(i).getAttribute() + "\n";
      }

      return info;
   }

   /**
    * Check if the mv hit the specified mv.
    * @param src whether the mv is in the source.
    * @param dep this mv has to depend on this dep.
    * @param values the values for this runtime worksheet.
    */
   public boolean hit(AssetEntry src, MaterializedView dep, VariableTable values) {
      // dep must not be null.
      if(getType() != dep.getType()) {
         return false;
      }

      // if table is in source, check if it's in the dependencies of this mv
      // too
      if(src != null) {
         MVManager mgr = MVManager.getMVManager();
         // With no dependency set recorded, the source check passes.
         Set dset = mgr.getDependencySet(getName());

         if(dset != null && !dset.contains(src)) {
            return false;
         }
      }

      // Accepts both partial and total hits.
      return (tryHit(dep, values) & HIT) == HIT;
   }

   /**
    * Check if this mv is the subset of the specified MV.
    * @param src whether the mv is in the source.
    * @param dep the mv that is tested on.
    * @param values the values for this runtime worksheet.
    */
   public boolean isSubMV(AssetEntry src, MaterializedView dep, VariableTable values) {
      // if table is in source, check if it's in the dependencies of this mv
      // too
      if(src != null) {
         MVManager mgr = MVManager.getMVManager();
         Set dset = mgr.getDependencySet(getName());

         if(dset != null && !dset.contains(src)) {
            return false;
         }
      }

      MVManager manager = MVManager.getMVManager();
      // A null variable table keys as -1. Tables with equal hash codes share one cached answer.
      // The source check above runs before the cache lookup, so its result is never cached.
      int hash = values == null ? -1 : values.hashCode();

      String deptable = getName() + '^' + dep.getName() + '^' + hash;

      Boolean res = (Boolean) manager.subcache.get(deptable);

      if(res != null) {
         return res.booleanValue();
      }

      boolean subres = isSubMV0(dep, values);

      manager.subcache.put(deptable, new Boolean(subres));

      return subres;
   }

   /**
    * Inner logic to check if this mv is the subset of the specified MV.
    */
   private boolean isSubMV0(MaterializedView dep, VariableTable values) {
      if(getType() != dep.getType()) {
         return false;
      }

      // Only a partial hit counts as a subset; a total hit gives 5 & 3 = 1 and fails.
      return (tryHit(dep, values) & PARTIAL_HIT) == PARTIAL_HIT;
   }

   /**
    * Try to hit the specified view.
    */
   private int tryHit(MaterializedView dep, VariableTable values) {
      // If either side lacks a data source, the views are compared through their worksheet
      // assemblies instead of SQL.
      if(dep.getDataSource() == null || getDataSource() == null) {
         return tryTable(dep, values);
      }
      else {
         return trySQL(dep, values);
      }
   }

   /**
    * Try to hit the specified view using custom sql.
    */
   private int trySQL(MaterializedView dep, VariableTable values) {
      String ds1 = dep.getDataSource();
      UniformSQL usql1 = dep.getSQL();

      if(!Tool.equals(this.ds, ds1)) {
         return NOT_HIT;
      }

      // Works on a clone, so the order-by removal, hint, group by and selection changes below
      // leave dep's own SQL untouched. Dropping order by keeps ordering from affecting the match.
      usql1 = (UniformSQL) usql1.clone();
      usql1.removeAllOrderByFields();
      usql1.setHint("__HINT_STATIC_SQL__", Boolean.TRUE);

      // Tables are compared by position, so the same aliases in a different order give NOT_HIT.
      if(usql1.getTableCount() != sql.getTableCount()) {
         return NOT_HIT;
      }

      for(int i = 0; i < usql1.getTableCount(); i++) {
         SelectTable selectedTable1 = sql.getSelectTable(i);
         SelectTable selectedTable2 = usql1.getSelectTable(i);

         if(!Tool.equals(selectedTable1.getAlias(), selectedTable2.getAlias())) {
            return NOT_HIT;
         }
      }

      // same group by
      Set gset1 = createSet(sql.getGroupBy());
      Set gset2 = createSet(usql1.getGroupBy());

      // This view's groups must cover every group of dep.
      if(!gset1.containsAll(gset2)) {
         return NOT_HIT;
      }

      // Strictly more groups here means a finer grouping and only a partial hit. For example,
      // {a,b} here against {a} in dep is partial; {a} against {a} is total.
      boolean subres = gset1.size() > gset2.size();

      // same select columns
      if(!createSet(sql.getSelection()).containsAll(createSet(usql1.getSelection())))
      {
         return NOT_HIT;
      }

      // same except group by and select
      usql1.setGroupBy(sql.getGroupBy());
      usql1.setSelection(sql.getSelection());

      String sql1;

      try {
         SQLHelper hint = SQLHelper.getSQLHelper(usql1);
         sql1 = hint.generateSentence();
         // Variables are substituted first, so a parameterized dep matches a statement built with
         // these values.
         sql1 = XUtil.replaceConditionVariables(sql1, values);
      }
      catch(Exception ex) {
         // A failure to generate SQL is logged and counts as no hit.
         ReportLog.print(ex, ReportLog.DEBUG);
         return NOT_HIT;
      }

      if(!Tool.equals(sql1, statement)) {
         return NOT_HIT;
      }

      return subres ? PARTIAL_HIT : TOTAL_HIT;
   }

   /**
    * Try to hit the specified view using logical view.
    */
   private int tryTable(MaterializedView dep, VariableTable values) {
      // first try with this one
      TableAssembly table1 = getAssembly();
      // Both assemblies must be resolvable here; getAssembly returns null when worksheet or table
      // is unset.
      TableAssembly table2 = dep.getAssembly();

      if(!table1.getName().equals(table2.getName())) {
         return NOT_HIT;
      }

      // same select columns
      if(!createSet(table1.getColumnSelection()).containsAll(
         createSet(table2.getColumnSelection())))
      {
         return NOT_HIT;
      }

      // same group by columns
      Set gset1 = createSet(table1.getAggregateInfo().getGroups());
      Set gset2 = createSet(table2.getAggregateInfo().getGroups());

      if(!gset1.containsAll(gset2)) {
         return NOT_HIT;
      }

      // Same partial rule as trySQL: more groups here means PARTIAL_HIT.
      boolean subres = gset1.size() > gset2.size();

      // same aggregate
      if(!createSet(table1.getAggregateInfo().getAggregates()).containsAll(
         createSet(table2.getAggregateInfo().getAggregates())))
      {
         return NOT_HIT;
      }

      // try again with query tree

      XNode qtree1 = OptimizationTool.buildQueryTree(table1.getWorksheet(),
                                                     table1.getName());
      // The match also requires both source trees to agree node by node.
      XNode qtree2 = OptimizationTool.buildQueryTree(table2.getWorksheet(),
                                                     table2.getName());

      if(!matchTrees(qtree1, qtree2)) {
         return NOT_HIT;
      }

      return subres ? PARTIAL_HIT : TOTAL_HIT;
   }

   /**
    * Match the source trees.
    */
   private boolean matchTrees(XNode src, XNode dep) {
      // Child order matters: children are paired by index, compared by table content, then
      // recursed into. Every child must be a QNode.
      if(src.getChildCount() != dep.getChildCount()) {
         return false;
      }

      for(int i = 0; i < src.getChildCount(); i++) {
         OptimizationTool.QNode child1 = (OptimizationTool.QNode) src.getChild(i);
         OptimizationTool.QNode child2 = (OptimizationTool.QNode) dep.getChild(i);

         if(!child1.getTable().equalsContent(child2.getTable())) {
            return false;
         }

         if(!matchTrees(child1, child2)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Create a set of strings from a XSelection.
    */
   private Set createSet(XSelection sel) {
      HashSet set = new HashSet();

      for(int i = 0; i < sel.getColumnCount(); i++) {
         String col = sel.getColumn(i);
         String alias = sel.getAlias(i);

         // A column under a different alias counts as a different entry, and a null alias becomes
         // the text "null".
         set.add(col + "_" + alias);
      }

      return set;
   }

   /**
    * Create a set of strings from a ColumnSelection.
    */
   private Set createSet(ColumnSelection sel) {
      HashSet set = new HashSet();

      for(int i = 0; i < sel.getAttributeCount(); i++) {
         // Membership rests on each attribute's toString form.
         set.add(sel.getAttribute(i).toString());
      }

      return set;
   }

   /**
    * Create a set of objects from a array.
    */
   private Set createSet(Object[] array) {
      HashSet set = new HashSet();

      // A null array gives an empty set, which any set contains. Duplicates collapse.
      for(int i = 0; array != null && i < array.length; i++) {
         set.add(array[i]);
      }

      return set;
   }

   /**
    * Create a query from this mv.
    * @param table the specified table.
    * @param rowlimit the row limit for this query.
    * @param box the query sandbox.
    * @param depend this mv is depending on the other mv.
    */
   public AssetQuery createQuery(TableAssembly table, int rowlimit,
      AssetQuerySandbox box, boolean depend) throws Exception
   {
      return null;
   }

   /**
    * Check if equals.
    */
   public boolean equals(Object obj) {
      // Equality goes by name only, matching hashCode.
      if(!(obj instanceof MaterializedView)) {
         return false;
      }

      return Tool.equals(((MaterializedView) obj).getName(), getName());
   }

   /**
    * Compare and sort by the name.
    */
   public int compareTo(Object obj) {
      // Anything that is not a view compares as 0. Views order by data source first, then by name.
      if(!(obj instanceof MaterializedView)) {
         return 0;
      }

      MaterializedView mv = (MaterializedView) obj;
      int rc =  Tool.compare(ds, mv.ds, true);

      if(rc != 0) {
         return rc;
      }

      return Tool.compare(getName(), mv.getName(), true);
   }

   /**
    * Get the hashCode.
    */
   public int hashCode() {
      return getName().hashCode();
   }

   /**
    * Return the string form for debugging.
    */
   public String toString() {
      return "MV[" + getName() + ", " + ds + ", " + statement + "]";
   }

   /**
    * Write to XML file.
    */
   public void writeXML(PrintWriter pw) {
      pw.println("<MaterializedView cls=\"" + getClass().getName() + "\">");
      writeContents(pw);
      pw.println("</MaterializedView>");
   }

   /**
    * Write the contents.
    */
   protected void writeContents(PrintWriter pw) {
      // A null field is written as the text null. Only dataSource is turned back into null when
      // parsed.
      pw.write("<dataSource><![CDATA[" + ds + "]]></dataSource>");
      pw.write("<statement><![CDATA[" + statement + "]]></statement>");
      pw.write("<pstatement><![CDATA[" + pstatement + "]]></pstatement>");

      // Without sql no uniform_sql element is written; parsing then leaves an empty UniformSQL.
      if(sql != null) {
         sql.writeXML(pw);
      }
   }

   /**
    * Parse the xml.
    */
   public void parseXML(Element tag) throws Exception {
      parseContents(tag);
   }

   /**
    * Parse the contents.
    */
   protected void parseContents(Element tag) throws Exception {
      Element stag = Tool.getChildNodeByTagName(tag, "statement");

      if(stag != null) {
         // A missing element leaves the field unchanged.
         statement = Tool.getValue(stag);
      }

      stag = Tool.getChildNodeByTagName(tag, "pstatement");

      if(stag != null) {
         pstatement = Tool.getValue(stag);
      }

      stag = Tool.getChildNodeByTagName(tag, "dataSource");

      if(stag != null) {
         ds = Tool.getValue(stag);

         // a missing data source may be stored as the text 'null'
         if("null".equals(ds)) {
            ds = null;
         }
      }

      stag = Tool.getChildNodeByTagName(tag, "uniform_sql");
      // sql is replaced with a new instance even when the element is absent, so it is never null
      // after parsing.
      sql = new UniformSQL();

      if(stag != null) {
         sql.parseXML(stag);
      }
   }

   public static String FENDATO_MV_PREFIX = "IMV";
   public static String FENDATO_EMV_PREFIX = "IEMV";

   private Worksheet ws;
   private String table;
   private String user;
   private VariableTable vars;
   private UniformSQL sql;
   private String ds;
   private String statement;
   private String pstatement;
}
