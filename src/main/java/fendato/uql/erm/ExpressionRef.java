package fendato.uql.erm;

import fendato.report.ReportLog;
import fendato.util.Tool;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;
import org.w3c.dom.Element;

/**
 * ExpressionRef is a column computed by an expression, SQL run by the
 * database or a script.
 */
public class ExpressionRef extends AbstractDataRef {
   /**
    * Create an empty expression.
    */
   public ExpressionRef() {
      super();
   }

   /**
    * Create an expression column of a data source.
    */
   public ExpressionRef(String datasource, String name) {
      this.datasource = datasource;
      this.name = name;
   }

   /**
    * Get the data source the expression runs on.
    */
   public String getDataSource() {
      return datasource;
   }

   /**
    * Set the data source the expression runs on.
    */
   public void setDataSource(String datasource) {
      this.datasource = datasource;
   }

   @Override
   public String getName() {
      return name;
   }

   /**
    * Set the name of the column.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * An expression has no entity.
    */
   @Override
   public String getEntity() {
      return null;
   }

   @Override
   public String getAttribute() {
      return getName();
   }

   /**
    * Get the expression.
    */
   public String getExpression() {
      return exp;
   }

   /**
    * Set the expression.
    */
   public void setExpression(String exp) {
      this.exp = exp;
   }

   /**
    * Check if the expression is SQL, run by the database.
    */
   public boolean isSQL() {
      return sql;
   }

   /**
    * Set if the expression is SQL.
    */
   public void setSQL(boolean sql) {
      this.sql = sql;
   }

   @Override
   public boolean isExpression() {
      return true;
   }

   /**
    * Check if the expression can be edited; a generated one can't.
    */
   public boolean isExpressionEditable() {
      return true;
   }

   /**
    * Get the expression as a script, for a table computed without the
    * database.
    */
   public String getScriptExpression() {
      return getExpression();
   }

   /**
    * Get the data refs the expression reads. A plain expression names none
    * that are known.
    */
   public Enumeration getAttributes() {
      return new Vector().elements();
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" name=\"" + Tool.escape(name == null ? "" : name) + "\" sql=\"" +
         sql + "\" ");

      if(datasource != null) {
         writer.print(" datasource=\"" + Tool.escape(datasource) + "\" ");
      }
   }

   @Override
   protected void writeAttributes2(DataOutputStream out) {
      try {
         out.writeUTF(name == null ? "" : name);
         out.writeBoolean(sql);
      }
      catch(IOException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      sql = !"false".equals(Tool.getAttribute(elem, "sql"));
      datasource = Tool.getAttribute(elem, "datasource");
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      if(getExpression() != null) {
         writer.print("<expression>");
         writeCDATA(writer);
         writer.println("</expression>");
      }
   }

   /**
    * Write the expression text as CDATA.
    */
   protected void writeCDATA(PrintWriter writer) {
      writer.print("<![CDATA[" + getExpression() + "]]>");
   }

   @Override
   protected void writeContents2(DataOutputStream out) {
      writeCDATA2(out);
   }

   /**
    * Write the expression text to a data stream.
    */
   protected void writeCDATA2(DataOutputStream out) {
      try {
         out.writeUTF(getExpression() == null ? "" : getExpression());
      }
      catch(IOException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "expression");
      exp = node == null ? null : Tool.getValue(node);
   }

   private String datasource;
   private String name;
   private String exp;
   private boolean sql = true;
}
