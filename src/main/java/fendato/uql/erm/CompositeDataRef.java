package fendato.uql.erm;

/**
 * CompositeDataRef is a data reference made of other data references.
 */
public interface CompositeDataRef extends DataRef {
   /**
    * Get the number of data references it is made of.
    */
   public int getAttributeCount();

   /**
    * Get one of the data references it is made of.
    */
   public DataRef getAttribute(int idx);

   /**
    * Get the index of a data reference it is made of, or -1.
    */
   public int indexOfAttribute(DataRef attr);
}
