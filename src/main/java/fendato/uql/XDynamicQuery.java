package fendato.uql;

/**
 * A query built at run time, such as a cube selection, instead of one
 * defined in the query registry.
 */
public interface XDynamicQuery {
   /**
    * Get the type of the query.
    */
   public String getType();

   /**
    * Get the name of the data source or domain the query runs on.
    */
   public String getSource();
}
