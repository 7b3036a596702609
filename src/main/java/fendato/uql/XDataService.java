package fendato.uql;

import fendato.uql.schema.UserVariable;
import java.security.Principal;

/**
 * XDataService runs queries for a session. A session is opened with bind()
 * and passed to the other calls.
 */
public interface XDataService {
   /**
    * Open a session for a user.
    */
   public Object bind(Object user) throws Exception;

   /**
    * Run a query by name.
    */
   public XNode execute(Object session, String query, VariableTable vars)
      throws Exception;

   /**
    * Run a query.
    */
   public XNode execute(Object session, XQuery query, VariableTable vars,
                        Principal user) throws Exception;

   /**
    * Run a query built at run time, such as a cube selection.
    */
   public XNode execute(Object session, XDynamicQuery query, VariableTable vars,
                        Principal user) throws Exception;

   /**
    * Get the parameters of a query, the variables the user gives.
    * @param prompt true to return only the variables the user is prompted
    * for.
    */
   public UserVariable[] getQueryParameters(Object session, XQuery query,
                                            boolean prompt)
      throws java.rmi.RemoteException;

   /**
    * Get the parameters of a query given by name.
    * @param prompt true to return only the variables the user is prompted
    * for.
    */
   public UserVariable[] getQueryParameters(Object session, String query,
                                            boolean prompt)
      throws java.rmi.RemoteException;

   /**
    * Get the parameters that the connection of a data source takes: the
    * user and password of a data source that requires a login and keeps
    * none.
    * @param query the data source name after a colon (":name"), or a query
    * name.
    */
   public UserVariable[] getConnectionParameters(Object session, String query)
      throws java.rmi.RemoteException;

   /**
    * Close a session and its connections.
    */
   public void close(Object session) throws Exception;
}
