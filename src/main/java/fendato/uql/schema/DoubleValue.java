package fendato.uql.schema;

/**
 * A value node of the double type.
 */
public class DoubleValue extends XValueNode {
   /**
    * Create an unnamed node.
    */
   public DoubleValue() {
      this(null, null);
   }

   /**
    * Create a node with the name and the value.
    */
   public DoubleValue(String name, Object val) {
      super(name);
      setValue(val);
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return XSchema.DOUBLE;
   }

   /**
    * Set the value, converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val != null && !(val instanceof String) && val instanceof Number) {
         val = Double.valueOf(((Number) val).doubleValue());
      }

      super.setValue(val);
   }
}
