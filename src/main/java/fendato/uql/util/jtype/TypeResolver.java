package fendato.uql.util.jtype;

/**
 * A TypeResolver tells the class of the elements of a collection, which the
 * declared type does not give, for example by asking the user.
 */
public interface TypeResolver {
   /**
    * Get the class of the elements of a collection property, or null if not
    * known.
    * @param name the name of the property.
    * @param cls the collection class.
    * @throws CancelException if the user cancels.
    */
   public Class resolve(String name, Class cls) throws CancelException;
}
