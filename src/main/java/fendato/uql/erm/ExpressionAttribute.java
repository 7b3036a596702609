package fendato.uql.erm;

import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * An attribute of an entity computed by an SQL expression instead of mapped
 * to a column.
 */
public class ExpressionAttribute extends XAttribute {
   /**
    * Create an unnamed expression attribute.
    */
   public ExpressionAttribute() {
      super();
   }

   /**
    * Create an expression attribute.
    */
   public ExpressionAttribute(String name, String expr) {
      setName(name);
      this.expr = expr;
   }

   /**
    * Get the expression.
    */
   public String getExpression() {
      return expr;
   }

   /**
    * Set the expression.
    */
   public void setExpression(String expr) {
      this.expr = expr;
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      if(expr != null) {
         writer.println("<expression><![CDATA[" + expr + "]]></expression>");
      }
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "expression");
      expr = node == null ? null : Tool.getValue(node);
   }

   private String expr;
}
