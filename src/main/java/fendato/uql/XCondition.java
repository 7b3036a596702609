package fendato.uql;

import fendato.uql.schema.UserVariable;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import java.io.PrintWriter;
import java.io.Serializable;
import org.w3c.dom.Element;

/**
 * XCondition is a condition on a value: an operation on values of a type,
 * which can be negated.
 */
public abstract class XCondition implements XMLSerializable, Cloneable, Serializable {
   /**
    * Equal to the value.
    */
   public static final int EQUAL_TO = 1;
   /**
    * Equal to one of the values.
    */
   public static final int ONE_OF = 2;
   /**
    * Less than the value, or equal to it if equal is set.
    */
   public static final int LESS_THAN = 3;
   /**
    * Greater than the value, or equal to it if equal is set.
    */
   public static final int GREATER_THAN = 4;
   /**
    * Between the two values, inclusive.
    */
   public static final int BETWEEN = 5;
   /**
    * A string starting with the value.
    */
   public static final int STARTING_WITH = 6;
   /**
    * A string containing the value.
    */
   public static final int CONTAINS = 7;
   /**
    * Null.
    */
   public static final int NULL = 8;

   /**
    * Get the type of the values, an XSchema type name.
    */
   public String getType() {
      return type;
   }

   /**
    * Set the type of the values.
    */
   public void setType(String type) {
      this.type = type;
   }

   /**
    * Get the operation.
    */
   public int getOperation() {
      return op;
   }

   /**
    * Set the operation.
    */
   public void setOperation(int op) {
      this.op = op;
   }

   /**
    * Check if the condition is negated.
    */
   public boolean isNegated() {
      return negated;
   }

   /**
    * Set if the condition is negated.
    */
   public void setNegated(boolean negated) {
      this.negated = negated;
   }

   /**
    * Check if a value meets the condition.
    */
   public abstract boolean evaluate(Object value);

   /**
    * Get the variables the condition refers to; none unless the condition
    * keeps values that refer to variables.
    */
   public UserVariable[] getAllVariables() {
      return new UserVariable[0];
   }

   /**
    * Write the condition as XML.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<condition class=\"" + getClass().getName() + "\" type=\"" + type +
         "\" operation=\"" + op + "\" negated=\"" + negated + "\"");
      writeAttributes(writer);
      writer.println(">");
      writeContents(writer);
      writer.println("</condition>");
   }

   /**
    * Read the condition from XML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "type");
      type = val == null ? type : val;
      val = Tool.getAttribute(elem, "operation");
      op = val == null ? op : Integer.parseInt(val);
      negated = "true".equals(Tool.getAttribute(elem, "negated"));
      parseAttributes(elem);
      parseContents(elem);
   }

   /**
    * Write the attributes a subclass adds.
    */
   protected void writeAttributes(PrintWriter writer) {
   }

   /**
    * Write the contents a subclass adds.
    */
   protected void writeContents(PrintWriter writer) {
   }

   /**
    * Read the attributes a subclass adds.
    */
   protected void parseAttributes(Element elem) throws Exception {
   }

   /**
    * Read the contents a subclass adds.
    */
   protected void parseContents(Element elem) throws Exception {
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private String type = "string";
   private int op = EQUAL_TO;
   private boolean negated = false;
}
