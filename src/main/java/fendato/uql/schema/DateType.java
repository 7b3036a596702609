package fendato.uql.schema;

/**
 * The date type.
 */
public class DateType extends PrimitiveType {
   /**
    * Create a date type with the name.
    */
   public DateType(String name) {
      super(name, XSchema.DATE);
   }
}
