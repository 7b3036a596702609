package fendato.uql.schema;

/**
 * A value node of the time type.
 */
public class TimeValue extends XValueNode {
   /**
    * Create an unnamed node.
    */
   public TimeValue() {
      this(null, null);
   }

   /**
    * Create a node with the name and the value.
    */
   public TimeValue(String name, Object val) {
      super(name);
      setValue(val);
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return XSchema.TIME;
   }

   /**
    * Set the value, converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val != null && !(val instanceof String) && val instanceof java.util.Date) {
         val = new java.sql.Time(((java.util.Date) val).getTime());
      }

      super.setValue(val);
   }
}
