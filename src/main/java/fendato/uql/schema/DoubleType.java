package fendato.uql.schema;

/**
 * The double type.
 */
public class DoubleType extends PrimitiveType {
   /**
    * Create a double type with the name.
    */
   public DoubleType(String name) {
      super(name, XSchema.DOUBLE);
   }
}
