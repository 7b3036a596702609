package fendato.uql.schema;

/**
 * The time type.
 */
public class TimeType extends PrimitiveType {
   /**
    * Create a time type with the name.
    */
   public TimeType(String name) {
      super(name, XSchema.TIME);
   }
}
