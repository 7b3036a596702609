package fendato.uql.schema;

/**
 * A value node of the character type.
 */
public class CharacterValue extends XValueNode {
   /**
    * Create an unnamed node.
    */
   public CharacterValue() {
      this(null, null);
   }

   /**
    * Create a node with the name and the value.
    */
   public CharacterValue(String name, Object val) {
      super(name);
      setValue(val);
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return XSchema.CHARACTER;
   }

   /**
    * Set the value, converted to the type of this node.
    */
   @Override
   public void setValue(Object val) {
      if(val != null && !(val instanceof String) && !(val instanceof Character)) {
         val = Character.valueOf(val.toString().charAt(0));
      }

      super.setValue(val);
   }
}
