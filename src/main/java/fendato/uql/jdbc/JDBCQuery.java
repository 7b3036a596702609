package fendato.uql.jdbc;

import fendato.uql.VariableTable;
import fendato.uql.XDataSource;
import fendato.uql.util.XUtil;
import fendato.uql.schema.StringType;
import fendato.uql.schema.XTypeNode;
import fendato.util.Tool;
import java.io.PrintWriter;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * JDBCQuery is a query on a JDBC data source: a select statement or a
 * stored procedure call. Variables are written in the SQL as $(name) and
 * passed to the database as statement parameters.
 */
public class JDBCQuery extends fendato.uql.XQuery {
   /**
    * Create a JDBC query.
    */
   public JDBCQuery() {
      super(XDataSource.JDBC);
   }

   /**
    * Get the SQL definition.
    */
   public SQLDefinition getSQLDefinition() {
      return sql;
   }

   /**
    * Set the SQL definition.
    */
   public void setSQLDefinition(SQLDefinition sql) {
      this.sql = sql;
   }

   /**
    * Set whether the virtual private model of the data source applies to
    * the query; a query of data already filtered for its user turns it off.
    */
   public void setVPMEnabled(boolean vpm) {
      this.vpm = vpm;
   }

   /**
    * Set the SQL text. A text starting with "{" or "call" is a procedure
    * call, any other a statement.
    */
   public void setSQLString(String str) {
      String low = str == null ? "" : str.trim().toLowerCase();
      sql = low.startsWith("{") || low.startsWith("call ") ?
         (SQLDefinition) new ProcedureSQL(str) : new UniformSQL(str);
   }

   /**
    * Put the values of variables into the conditions of the SQL: each
    * $(name) of its where clause that has a value becomes the SQL literal
    * of the value.
    */
   public void applyVariableTable(VariableTable vars) throws Exception {
      String where = sql instanceof UniformSQL ? ((UniformSQL) sql).getWhere() : null;
      StringBuilder buf = new StringBuilder();
      int last = 0;

      for(int s = where == null ? -1 : where.indexOf("$("); s >= 0;
          s = where.indexOf("$(", last))
      {
         int e = where.indexOf(')', s);

         if(e < 0) {
            break;
         }

         String var = where.substring(s, e + 1);
         buf.append(where, last, s);
         buf.append(vars != null && vars.get(var.substring(2, var.length() - 1).trim()) != null ?
            XUtil.replaceConditionVariables(var, vars) : var);
         last = e + 1;
      }

      if(where != null) {
         ((UniformSQL) sql).setWhere(buf.append(where.substring(last)).toString());
      }
   }

   /**
    * Check that every variable of the conditions of the SQL has a value.
    * @throws Exception naming a variable that has none.
    */
   public void validateConditions(VariableTable vars) throws Exception {
      String where = sql instanceof UniformSQL ? ((UniformSQL) sql).getWhere() : null;

      for(int s = where == null ? -1 : where.indexOf("$("); s >= 0;
          s = where.indexOf("$(", s + 2))
      {
         int e = where.indexOf(')', s);
         String name = e < 0 ? where.substring(s + 2) : where.substring(s + 2, e).trim();

         if(vars == null || vars.get(name) == null) {
            throw new Exception("Variable has no value: " + name);
         }
      }
   }

   /**
    * Get the SQL text, or null.
    */
   public String getSQLAsString() {
      return sql == null ? null : sql.getSQLString();
   }

   /**
    * Get the output columns of a parsed statement, as string columns, or
    * null if they are only known when the query runs.
    */
   @Override
   public XTypeNode getOutputType(Object session) {
      if(!(sql instanceof UniformSQL) || !((UniformSQL) sql).isParsed()) {
         return null;
      }

      UniformSQL usql = (UniformSQL) sql;
      XTypeNode root = new XTypeNode("table");
      root.setMinOccurs(0);
      root.setMaxOccurs(Integer.MAX_VALUE);

      for(int i = 0; i < usql.getColumnCount(); i++) {
         String name = usql.getColumnAlias(i) != null ?
            usql.getColumnAlias(i) : usql.getColumn(i);
         root.addChild(new StringType(name));
      }

      return root;
   }

   /**
    * Collect the variables of the SQL text.
    */
   @Override
   protected void findVariables(Map map) {
      String str = getSQLAsString();

      for(int s = str == null ? -1 : str.indexOf("$("); s >= 0;
          s = str.indexOf("$(", s + 2))
      {
         int e = str.indexOf(')', s);

         if(e < 0) {
            break;
         }

         addFound(str.substring(s + 2, e).trim());
      }
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      Element def = Tool.getChildNodeByTagName(elem, "uniform_sql");

      if(def != null) {
         sql = new UniformSQL();
         sql.parseXML(def);
      }
      else if((def = Tool.getChildNodeByTagName(elem, "procedure_sql")) != null) {
         sql = new ProcedureSQL();
         sql.parseXML(def);
      }
      else if((def = Tool.getChildNodeByTagName(elem, "sql")) != null) {
         setSQLString(Tool.getValue(def));
      }

      super.parseXML(elem);
   }

   @Override
   public void writeXML(PrintWriter writer) throws Exception {
      writer.println("<query_jdbc>");

      if(sql != null) {
         sql.writeXML(writer);
      }

      super.writeXML(writer);
      writer.println("</query_jdbc>");
   }

   @Override
   public Object clone() {
      JDBCQuery query = (JDBCQuery) super.clone();

      if(query != null && sql != null) {
         query.sql = (SQLDefinition) sql.clone();
      }

      return query;
   }

   private SQLDefinition sql;
   private boolean vpm = true;
}
