package fendato.uql.schema;

/**
 * The string type.
 */
public class StringType extends PrimitiveType {
   /**
    * Create an unnamed string type.
    */
   public StringType() {
      this(null);
   }

   /**
    * Create a string type with the name.
    */
   public StringType(String name) {
      super(name, XSchema.STRING);
   }
}
