package fendato.uql;

import fendato.uql.erm.XDataModel;
import fendato.uql.erm.VirtualPrivateModel;
import fendato.uql.service.XHandler;
import java.rmi.RemoteException;
import java.util.Enumeration;

/**
 * XRepository holds the data source and query definitions and runs queries
 * on them through the handler of each data source.
 */
public interface XRepository extends XDataService, XQueryRepository {
   /**
    * Get the names of the queries.
    */
   public String[] getQueryNames() throws Exception;

   /**
    * Get a data source by name, or null.
    */
   public XDataSource getDataSource(String name) throws Exception;

   /**
    * Get the names of the data sources.
    */
   public String[] getDataSourceNames() throws RemoteException;

   /**
    * Add or replace a data source and save the registry. The old name is the
    * name the data source had, for a rename, or null.
    */
   public void updateDataSource(XDataSource source, String oname) throws Exception;

   /**
    * Remove a data source and save the registry.
    */
   public void removeDataSource(String name) throws Exception;

   /**
    * Get the data model of a data source, or null.
    */
   public XDataModel getDataModel(String name) throws RemoteException;

   /**
    * Get the names of the data sources that have a data model.
    */
   public String[] getDataModelNames() throws Exception;

   /**
    * Get the virtual private models of the data model of a data source.
    */
   public VirtualPrivateModel[] getVirtualPrivateModels(String model) throws Exception;

   /**
    * Get the priority of a virtual private model of a data model.
    */
   public int getDataModelPriority(String model, String vpm) throws Exception;

   /**
    * Set the priority of a virtual private model of a data model.
    */
   public void setDataModelPriority(String model, String vpm, int priority)
      throws Exception;

   /**
    * Run a selection on a logical model of a data model, through the model
    * query handler of the data source's type.
    */
   public XNode execute(Object session, XDataSelection sel, VariableTable vars,
                        java.security.Principal user) throws Exception;

   /**
    * Get the OLAP domain of a data source, or null.
    */
   public XDomain getDomain(String name) throws Exception;

   /**
    * Get the connected handler of a data source for a session.
    */
   public XHandler getHandler(Object session, XDataSource source, VariableTable vars)
      throws Exception;

   /**
    * Test a data source by connecting to it with the variables, such as the
    * login a user gave.
    */
   public void testDataSource(Object session, XDataSource source, VariableTable vars)
      throws Exception;

   /**
    * Connect the session to the data source of a query again, with the
    * variables, such as the login a user gave.
    * @param query the data source name after a colon (":name"), or a query
    * name.
    */
   public void connect(Object session, String query, VariableTable vars)
      throws Exception;

   /**
    * Get the queries of the repository.
    */
   public Enumeration getQueries() throws Exception;

   /**
    * Reload the definitions.
    */
   public void refreshMetaData() throws Exception;

   /**
    * Get the members of a level of a cube dimension through the OLAP
    * processor of a data source's domain.
    * @param ds the data source.
    * @param session the session.
    * @param vars the variables, or null.
    * @param user the user.
    * @param cube the cube.
    * @param dim the dimension.
    * @param level the level.
    * @param values the members of the coarser levels, from the top, or null.
    * @return the members (LevelValue).
    */
   public Enumeration getLevelMembers(String ds, Object session, VariableTable vars,
                                      java.security.Principal user, String cube,
                                      String dim, String level, Object[] values)
      throws Exception;
}
