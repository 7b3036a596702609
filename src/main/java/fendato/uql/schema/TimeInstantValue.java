package fendato.uql.schema;

/**
 * A value node of the time_instant type.
 */
public class TimeInstantValue extends XValueNode {
   /**
    * Create an unnamed node.
    */
   public TimeInstantValue() {
      this(null, null);
   }

   /**
    * Create a node with the name and the value.
    */
   public TimeInstantValue(String name, Object val) {
      super(name);
      setValue(val);
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return XSchema.TIME_INSTANT;
   }

   /**
    * Set the value, converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val != null && !(val instanceof String) && val instanceof java.util.Date) {
         val = new java.sql.Timestamp(((java.util.Date) val).getTime());
      }

      super.setValue(val);
   }
}
