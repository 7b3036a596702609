package fendato.uql.schema;

/**
 * A value node of the long type.
 */
public class LongValue extends XValueNode {
   /**
    * Create an unnamed node.
    */
   public LongValue() {
      this(null, null);
   }

   /**
    * Create a node with the name and the value.
    */
   public LongValue(String name, Object val) {
      super(name);
      setValue(val);
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return XSchema.LONG;
   }

   /**
    * Set the value, converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val != null && !(val instanceof String) && val instanceof Number) {
         val = Long.valueOf(((Number) val).longValue());
      }

      super.setValue(val);
   }
}
