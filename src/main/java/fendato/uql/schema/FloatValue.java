package fendato.uql.schema;

/**
 * A value node of the float type.
 */
public class FloatValue extends XValueNode {
   /**
    * Create an unnamed node.
    */
   public FloatValue() {
      this(null, null);
   }

   /**
    * Create a node with the name and the value.
    */
   public FloatValue(String name, Object val) {
      super(name);
      setValue(val);
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return XSchema.FLOAT;
   }

   /**
    * Set the value, converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val != null && !(val instanceof String) && val instanceof Number) {
         val = Float.valueOf(((Number) val).floatValue());
      }

      super.setValue(val);
   }
}
