package fendato.uql.schema;

/**
 * A value node of the boolean type.
 */
public class BooleanValue extends XValueNode {
   /**
    * Create an unnamed node.
    */
   public BooleanValue() {
      this(null, null);
   }

   /**
    * Create a node with the name and the value.
    */
   public BooleanValue(String name, Object val) {
      super(name);
      setValue(val);
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return XSchema.BOOLEAN;
   }

   /**
    * Set the value, converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val != null && !(val instanceof String) && !(val instanceof Boolean)) {
         val = Boolean.valueOf(val.toString());
      }

      super.setValue(val);
   }
}
