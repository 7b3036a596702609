package fendato.uql.schema;

/**
 * A value node of the byte type.
 */
public class ByteValue extends XValueNode {
   /**
    * Create an unnamed node.
    */
   public ByteValue() {
      this(null, null);
   }

   /**
    * Create a node with the name and the value.
    */
   public ByteValue(String name, Object val) {
      super(name);
      setValue(val);
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return XSchema.BYTE;
   }

   /**
    * Set the value, converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val != null && !(val instanceof String) && val instanceof Number) {
         val = Byte.valueOf(((Number) val).byteValue());
      }

      super.setValue(val);
   }
}
