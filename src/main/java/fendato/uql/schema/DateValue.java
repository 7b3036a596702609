package fendato.uql.schema;

/**
 * A value node of the date type.
 */
public class DateValue extends XValueNode {
   /**
    * Create an unnamed node.
    */
   public DateValue() {
      this(null, null);
   }

   /**
    * Create a node with the name and the value.
    */
   public DateValue(String name, Object val) {
      super(name);
      setValue(val);
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return XSchema.DATE;
   }

   /**
    * Set the value, converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val != null && !(val instanceof String) && val instanceof java.util.Date) {
         val = new java.sql.Date(((java.util.Date) val).getTime());
      }

      super.setValue(val);
   }
}
