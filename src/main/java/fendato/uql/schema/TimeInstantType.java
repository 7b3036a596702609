package fendato.uql.schema;

/**
 * The time instant (date and time) type.
 */
public class TimeInstantType extends PrimitiveType {
   /**
    * Create a time instant (date and time) type with the name.
    */
   public TimeInstantType(String name) {
      super(name, XSchema.TIME_INSTANT);
   }
}
