package fendato.uql.schema;

/**
 * A value node of the integer type.
 */
public class IntegerValue extends XValueNode {
   /**
    * Create an unnamed node.
    */
   public IntegerValue() {
      this(null, null);
   }

   /**
    * Create a node with the name and the value.
    */
   public IntegerValue(String name, Object val) {
      super(name);
      setValue(val);
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return XSchema.INTEGER;
   }

   /**
    * Set the value, converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val != null && !(val instanceof String) && val instanceof Number) {
         val = Integer.valueOf(((Number) val).intValue());
      }

      super.setValue(val);
   }
}
