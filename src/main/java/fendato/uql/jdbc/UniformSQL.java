package fendato.uql.jdbc;

import fendato.uql.path.XSelection;
import fendato.util.Tool;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * UniformSQL is a select statement, held as its text and, once parsed, as
 * its parts: the selected columns, the tables, the where, group by, having
 * and order by clauses. A parsed statement writes its SQL from the parts.
 */
public class UniformSQL implements SQLDefinition {
   /**
    * Create an empty statement.
    */
   public UniformSQL() {
      super();
   }

   /**
    * Create a statement from its text.
    */
   public UniformSQL(String sql) {
      this.sql = sql;
   }

   /**
    * Get the SQL text, built from the parts when the statement is parsed.
    */
   @Override
   public String getSQLString() {
      if(!parsed) {
         return sql;
      }

      StringBuilder buf = new StringBuilder("select ");

      if(distinct) {
         buf.append("distinct ");
      }

      for(int i = 0; i < columns.size(); i++) {
         buf.append(i > 0 ? ", " : "").append(columns.elementAt(i));
         String alias = (String) aliases.elementAt(i);

         if(alias != null) {
            buf.append(" as ").append(alias);
         }
      }

      if(tables.size() > 0) {
         buf.append(" from ");

         for(int i = 0; i < tables.size(); i++) {
            buf.append(i > 0 ? ", " : "").append(tables.elementAt(i));
            String alias = (String) talias.elementAt(i);

            if(alias != null) {
               buf.append(" ").append(alias);
            }
         }
      }

      if(where != null) {
         buf.append(" where ").append(where);
      }

      if(groupBy.size() > 0) {
         buf.append(" group by ").append(join(groupBy));
      }

      if(having != null) {
         buf.append(" having ").append(having);
      }

      if(orderBy.size() > 0) {
         buf.append(" order by ").append(join(orderBy));
      }

      return buf.toString();
   }

   private static String join(Vector vec) {
      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < vec.size(); i++) {
         buf.append(i > 0 ? ", " : "").append(vec.elementAt(i));
      }

      return buf.toString();
   }

   /**
    * Set the SQL text. The parts are cleared until it is parsed again.
    */
   public void setSQLString(String sql) {
      this.sql = sql;
      clear();
   }

   /**
    * Remove the parsed parts.
    */
   public void clear() {
      parsed = false;
      distinct = false;
      columns.removeAllElements();
      aliases.removeAllElements();
      tables.removeAllElements();
      talias.removeAllElements();
      groupBy.removeAllElements();
      orderBy.removeAllElements();
      where = null;
      having = null;
   }

   /**
    * Get the data source the statement runs on, or null.
    */
   public JDBCDataSource getDataSource() {
      return source;
   }

   /**
    * Set the data source the statement runs on.
    */
   public void setDataSource(JDBCDataSource source) {
      this.source = source;
   }

   /**
    * Check if the statement has been parsed into parts.
    */
   public boolean isParsed() {
      return parsed;
   }

   /**
    * Mark the statement as parsed, so its SQL is built from the parts.
    */
   public void setParsed(boolean parsed) {
      this.parsed = parsed;
   }

   /**
    * Check if the statement selects distinct rows.
    */
   public boolean isDistinct() {
      return distinct;
   }

   /**
    * Set if the statement selects distinct rows.
    */
   public void setDistinct(boolean distinct) {
      this.distinct = distinct;
   }

   /**
    * Add a selected column expression, with an alias or null.
    */
   public void addColumn(String expr, String alias) {
      columns.addElement(expr);
      aliases.addElement(alias);
   }

   /**
    * Get the number of selected columns.
    */
   public int getColumnCount() {
      return columns.size();
   }

   /**
    * Get the expression of a selected column.
    */
   public String getColumn(int idx) {
      return (String) columns.elementAt(idx);
   }

   /**
    * Get the alias of a selected column, or null.
    */
   public String getColumnAlias(int idx) {
      return (String) aliases.elementAt(idx);
   }

   /**
    * Add a table of the from clause, with an alias or null.
    */
   public void addTable(String table, String alias) {
      tables.addElement(table);
      talias.addElement(alias);
   }

   /**
    * Get the number of tables.
    */
   public int getTableCount() {
      return tables.size();
   }

   /**
    * Get a table of the from clause.
    */
   public String getTable(int idx) {
      return (String) tables.elementAt(idx);
   }

   /**
    * Get the alias of a table, or null.
    */
   public String getTableAlias(int idx) {
      return (String) talias.elementAt(idx);
   }

   /**
    * Get the where condition, or null.
    */
   public String getWhere() {
      return where;
   }

   /**
    * Set the where condition.
    */
   public void setWhere(String where) {
      this.where = where;
   }

   /**
    * Add a group by expression.
    */
   public void addGroupBy(String expr) {
      groupBy.addElement(expr);
   }

   /**
    * Get the group by expressions.
    */
   public String[] getGroupBy() {
      String[] arr = new String[groupBy.size()];
      groupBy.copyInto(arr);
      return arr;
   }

   /**
    * Replace the group by expressions.
    */
   public void setGroupBy(String[] exprs) {
      groupBy.removeAllElements();

      for(int i = 0; exprs != null && i < exprs.length; i++) {
         groupBy.addElement(exprs[i]);
      }
   }

   /**
    * Get a table of the from clause.
    */
   public SelectTable getSelectTable(int idx) {
      return new SelectTable(getTable(idx), getTableAlias(idx));
   }

   /**
    * Get the select list as a selection of columns with their aliases.
    */
   public XSelection getSelection() {
      XSelection sel = new XSelection();

      for(int i = 0; i < columns.size(); i++) {
         sel.addColumn((String) columns.elementAt(i));
         String alias = (String) aliases.elementAt(i);

         if(alias != null) {
            sel.setAlias(i, alias);
         }
      }

      return sel;
   }

   /**
    * Replace the select list by the columns of a selection.
    */
   public void setSelection(XSelection sel) {
      columns.removeAllElements();
      aliases.removeAllElements();

      for(int i = 0; i < sel.getColumnCount(); i++) {
         String alias = sel.getAlias(i);
         addColumn(sel.getColumn(i), alias == null || alias.length() == 0 ? null : alias);
      }
   }

   /**
    * Set a hint for generating the SQL, such as __HINT_STATIC_SQL__.
    */
   public void setHint(String name, Object value) {
      hints.put(name, value);
   }

   /**
    * Set if the SQL text is parsed into parts when it is set; false keeps
    * the text as it is.
    */
   public void setParseSQL(boolean parse) {
      this.parseSQL = parse;
   }

   /**
    * Get the having condition, or null.
    */
   public String getHaving() {
      return having;
   }

   /**
    * Set the having condition.
    */
   public void setHaving(String having) {
      this.having = having;
   }

   /**
    * Add an order by item, an expression optionally followed by asc or desc.
    */
   public void addOrderBy(String item) {
      orderBy.addElement(item);
   }

   /**
    * Remove the order by items.
    */
   public void removeAllOrderByFields() {
      orderBy.removeAllElements();
   }

   /**
    * Get the order by items.
    */
   public String[] getOrderBy() {
      String[] arr = new String[orderBy.size()];
      orderBy.copyInto(arr);
      return arr;
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<uniform_sql parsed=\"" + parsed + "\" distinct=\"" +
         distinct + "\">");

      if(sql != null) {
         writer.println("<sql><![CDATA[" + sql + "]]></sql>");
      }

      if(parsed) {
         writer.println("<select>");

         for(int i = 0; i < columns.size(); i++) {
            writer.print("<column");

            if(aliases.elementAt(i) != null) {
               writer.print(" alias=\"" + Tool.escape((String) aliases.elementAt(i)) + "\"");
            }

            writer.println("><![CDATA[" + columns.elementAt(i) + "]]></column>");
         }

         writer.println("</select>");
         writer.println("<from>");

         for(int i = 0; i < tables.size(); i++) {
            writer.print("<table");

            if(talias.elementAt(i) != null) {
               writer.print(" alias=\"" + Tool.escape((String) talias.elementAt(i)) + "\"");
            }

            writer.println("><![CDATA[" + tables.elementAt(i) + "]]></table>");
         }

         writer.println("</from>");

         if(where != null) {
            writer.println("<where><![CDATA[" + where + "]]></where>");
         }

         for(int i = 0; i < groupBy.size(); i++) {
            writer.println("<groupby><![CDATA[" + groupBy.elementAt(i) + "]]></groupby>");
         }

         if(having != null) {
            writer.println("<having><![CDATA[" + having + "]]></having>");
         }

         for(int i = 0; i < orderBy.size(); i++) {
            writer.println("<orderby><![CDATA[" + orderBy.elementAt(i) + "]]></orderby>");
         }
      }

      writer.println("</uniform_sql>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      clear();
      sql = value(Tool.getChildNodeByTagName(elem, "sql"));
      distinct = "true".equals(Tool.getAttribute(elem, "distinct"));

      Element sel = Tool.getChildNodeByTagName(elem, "select");
      NodeList list = sel == null ? null : Tool.getChildNodesByTagName(sel, "column");

      for(int i = 0; list != null && i < list.getLength(); i++) {
         addColumn(Tool.getValue(list.item(i)),
            Tool.getAttribute((Element) list.item(i), "alias"));
      }

      Element from = Tool.getChildNodeByTagName(elem, "from");
      list = from == null ? null : Tool.getChildNodesByTagName(from, "table");

      for(int i = 0; list != null && i < list.getLength(); i++) {
         addTable(Tool.getValue(list.item(i)),
            Tool.getAttribute((Element) list.item(i), "alias"));
      }

      where = value(Tool.getChildNodeByTagName(elem, "where"));
      having = value(Tool.getChildNodeByTagName(elem, "having"));
      list = Tool.getChildNodesByTagName(elem, "groupby");

      for(int i = 0; i < list.getLength(); i++) {
         addGroupBy(Tool.getValue(list.item(i)));
      }

      list = Tool.getChildNodesByTagName(elem, "orderby");

      for(int i = 0; i < list.getLength(); i++) {
         addOrderBy(Tool.getValue(list.item(i)));
      }

      parsed = "true".equals(Tool.getAttribute(elem, "parsed"));
   }

   private static String value(Element elem) {
      return elem == null ? null : Tool.getValue(elem);
   }

   @Override
   public Object clone() {
      try {
         UniformSQL usql = (UniformSQL) super.clone();
         usql.columns = (Vector) columns.clone();
         usql.aliases = (Vector) aliases.clone();
         usql.tables = (Vector) tables.clone();
         usql.talias = (Vector) talias.clone();
         usql.groupBy = (Vector) groupBy.clone();
         usql.orderBy = (Vector) orderBy.clone();
         usql.hints = (Hashtable) hints.clone();
         return usql;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the SQL text.
    */
   @Override
   public String toString() {
      return getSQLString();
   }

   private String sql;
   private JDBCDataSource source;
   private boolean parsed = false;
   private boolean distinct = false;
   private Vector columns = new Vector();
   private Vector aliases = new Vector();
   private Vector tables = new Vector();
   private Vector talias = new Vector();
   private String where;
   private Vector groupBy = new Vector();
   private String having;
   private Vector orderBy = new Vector();
   private Hashtable hints = new Hashtable();
   private boolean parseSQL = true;
}
