package fendato.uql;

/**
 * XQueryRepository holds the query definitions.
 */
public interface XQueryRepository {
   /**
    * Get a query by name, or null.
    */
   public XQuery getQuery(String name) throws java.rmi.RemoteException;

   /**
    * Add or replace a query. The old name is the name the query had, for a
    * rename, or null.
    */
   public void updateQuery(XQuery query, String oname) throws Exception;

   /**
    * Remove a query.
    */
   public void removeQuery(String name) throws Exception;
}
