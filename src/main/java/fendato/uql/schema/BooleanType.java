package fendato.uql.schema;

/**
 * The boolean type.
 */
public class BooleanType extends PrimitiveType {
   /**
    * Create a boolean type with the name.
    */
   public BooleanType(String name) {
      super(name, XSchema.BOOLEAN);
   }
}
