package fendato.report.internal.binding;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A formula field is a column computed for each row: by a script in the
 * report (type "Script"), or by an SQL expression that the query computes
 * (type "SQL").
 */
public class FormulaField extends Field {
   /**
    * Formula computed by the report's script.
    */
   public static final String SCRIPT = "Script";
   /**
    * Formula computed by the query as an SQL expression.
    */
   public static final String SQL = "SQL";

   /**
    * Create an empty formula field.
    */
   public FormulaField() {
      super();
   }

   /**
    * Create a formula field without expression.
    * @param name the column name.
    */
   public FormulaField(String name) {
      super(name);
   }

   /**
    * Create a formula field.
    * @param name the column name.
    * @param script the expression.
    */
   public FormulaField(String name, String script) {
      super(name);
      this.script = script;
   }

   /**
    * Get the expression.
    */
   public String getScript() {
      return script;
   }

   /**
    * Set the expression.
    */
   public void setScript(String script) {
      this.script = script;
   }

   /**
    * Get the expression.
    */
   public String getExpression() {
      return script;
   }

   /**
    * Set the expression.
    */
   public void setExpression(String script) {
      this.script = script;
   }

   /**
    * Get the formula type, SCRIPT or SQL.
    */
   public String getType() {
      return type;
   }

   /**
    * Set the formula type, SCRIPT or SQL.
    */
   public void setType(String type) {
      this.type = type == null ? SCRIPT : type.intern();
   }

   /**
    * Check if the values are already computed when the data arrives: an
    * SQL formula is computed by the query.
    */
   public boolean isProcessed() {
      return SQL.equals(type);
   }

   @Override
   public boolean isExpression() {
      return true;
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" name=\"" + Tool.escape(getAttribute()) + "\" type=\"" +
                   type + "\"");
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      if(script != null) {
         writer.print("<![CDATA[" + script.replace("]]>", "]]]]><![CDATA[>") +
                      "]]>");
      }
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      setType(Tool.getAttribute(elem, "type"));
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      script = Tool.getValue(elem);
   }

   private String script;
   private String type = SCRIPT;
}
