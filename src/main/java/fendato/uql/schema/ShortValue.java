package fendato.uql.schema;

/**
 * A value node of the short type.
 */
public class ShortValue extends XValueNode {
   /**
    * Create an unnamed node.
    */
   public ShortValue() {
      this(null, null);
   }

   /**
    * Create a node with the name and the value.
    */
   public ShortValue(String name, Object val) {
      super(name);
      setValue(val);
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return XSchema.SHORT;
   }

   /**
    * Set the value, converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val != null && !(val instanceof String) && val instanceof Number) {
         val = Short.valueOf(((Number) val).shortValue());
      }

      super.setValue(val);
   }
}
