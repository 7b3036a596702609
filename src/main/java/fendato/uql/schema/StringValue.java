package fendato.uql.schema;

/**
 * A value node of the string type.
 */
public class StringValue extends XValueNode {
   /**
    * Create an unnamed node.
    */
   public StringValue() {
      this(null, null);
   }

   /**
    * Create a node with the name and the value.
    */
   public StringValue(String name, Object val) {
      super(name);
      setValue(val);
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return XSchema.STRING;
   }

   /**
    * Set the value, converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val != null && !(val instanceof String) && true) {
         val = val.toString();
      }

      super.setValue(val);
   }
}
