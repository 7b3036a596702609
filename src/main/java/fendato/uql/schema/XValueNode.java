package fendato.uql.schema;

import fendato.uql.XNode;
import fendato.util.Tool;
import java.io.PrintWriter;

/**
 * A leaf node holding a value of a primitive type. The value can instead be
 * bound to a variable, which is read from the variable table when a query
 * runs.
 */
public class XValueNode extends XNode {
   /**
    * Create an unnamed value node.
    */
   public XValueNode() {
      super();
   }

   /**
    * Create a value node with the name.
    */
   public XValueNode(String name) {
      super(name);
   }

   /**
    * Create a value node of the type.
    */
   public static XValueNode createValueNode(String name, String type) {
      XValueNode node = new XValueNode(name);
      node.type = type;
      return node;
   }

   /**
    * Get the type of the value, an XSchema type name.
    */
   public String getType() {
      return type;
   }

   /**
    * Set the value. A string is converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val instanceof String && !XSchema.STRING.equals(getType()) &&
         getType() != null)
      {
         val = Tool.getData(getType(), (String) val);
      }

      super.setValue(val);
   }

   /**
    * Set the value from its text, converted to the type of this node. An
    * empty text of a type other than string gives a null value.
    */
   public void parse(String text) throws java.text.ParseException {
      if(text == null || !XSchema.STRING.equals(getType()) && text.trim().length() == 0) {
         super.setValue(null);
         return;
      }

      try {
         setValue(XSchema.STRING.equals(getType()) ? text : text.trim());
      }
      catch(RuntimeException ex) {
         throw new java.text.ParseException(text, 0);
      }
   }

   /**
    * Get the name of the variable the value is bound to, or null.
    */
   public String getVariable() {
      return variable;
   }

   /**
    * Bind the value to a variable.
    */
   public void setVariable(String variable) {
      this.variable = variable;
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      if(variable != null) {
         writer.print(" variable=\"" + Tool.escape(variable) + "\"");
      }
   }

   private String type = XSchema.STRING;
   private String variable;
}
