package fendato.uql.jdbc;

import java.io.Serializable;

/**
 * An operand of a filter condition: a value, or a field (its value is the
 * field name, column or index) of the rows filtered.
 */
public class XExpression implements Serializable, Cloneable {
   /**
    * Type of an expression that is a value.
    */
   public static final String VALUE = "Value";
   /**
    * Type of an expression that is a field.
    */
   public static final String FIELD = "Field";

   /**
    * Create an expression.
    * @param value the value, or the field.
    * @param type VALUE or FIELD.
    */
   public XExpression(Object value, String type) {
      this.value = value;
      this.type = type;
   }

   /**
    * Get the value, or the field.
    */
   public Object getValue() {
      return value;
   }

   /**
    * Get the type, VALUE or FIELD.
    */
   public String getType() {
      return type;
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

   @Override
   public String toString() {
      return FIELD.equals(type) ? "field[" + value + "]" : String.valueOf(value);
   }

   private Object value;
   private String type;
}
