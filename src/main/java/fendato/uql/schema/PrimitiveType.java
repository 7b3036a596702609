package fendato.uql.schema;

/**
 * A leaf type node of one of the primitive types of XSchema.
 */
public class PrimitiveType extends XTypeNode {
   /**
    * Create a primitive type node.
    */
   public PrimitiveType(String name, String type) {
      super(name);
      this.type = type;
   }

   /**
    * Get the type name.
    */
   @Override
   public String getType() {
      return type;
   }

   /**
    * A primitive type.
    */
   @Override
   public boolean isPrimitive() {
      return true;
   }

   private String type;
}
