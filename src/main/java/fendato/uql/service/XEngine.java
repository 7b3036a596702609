/*
 * Runs stored and ad hoc queries by handing each one to a handler chosen by the type of its data
 * source, and serves the data source, data model and query definitions held by the process
 * registries. A caller binds once to get a session object and passes it back on every call; the
 * session caches one connected handler per data source name until close releases them all. Named
 * queries are found in the query registry, derived queries run on a chain that ends at their base
 * query's handler, cube selections go to an OLAP processor built from the data model, and model
 * selections are turned into a query on the data source's handler. Edits to data sources or
 * queries are saved to the registry file at once.
 */
package fendato.uql.service;

import fendato.report.ReportLog;
import java.util.List;
import java.util.Collections;
import java.util.ArrayList;
import fendato.uql.erm.VirtualPrivateModel;
import fendato.uql.VariableTable;
import fendato.uql.XDataSelection;
import fendato.uql.XDataSource;
import fendato.uql.XCubeSelection;
import fendato.uql.XDomain;
import fendato.uql.XDynamicQuery;
import fendato.uql.OlapProcessor;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XRepository;
import fendato.uql.erm.XDataModel;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.uql.jdbc.JDBCHandler;
import fendato.uql.jdbc.JDBCModelHandler;
import fendato.uql.util.Config;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XVariable;
import fendato.uql.util.DerivedHandler;
import fendato.uql.util.DerivedQuery;
import java.security.Principal;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XEngine is the query engine: the repository of the data source and query
 * registries, which runs each query through the handler of its data source
 * type. The handler, query and data source class of each type are named in
 * one table.
 */
public class XEngine implements XRepository {
   /**
    * Create an engine on the registries of the process.
    */
   public XEngine() {
      // The engine keeps no state of its own; the registries and the session objects returned by
      // bind hold all of it.
      super();
   }

   /**
    * Get the class name of the handler, query or data source of a type.
    * @param kind "Handler", "Query" or "DataSource".
    * @param type the data source type.
    */
   static String getClassName(String kind, String type) {
      // Unknown types give null. Any kind other than "Handler" or "Query" yields the data source
      // class, so getClassName("Query", "xml") gives "fendato.uql.xml.XMLQuery", while
      // getClassName("DataSource", "derived") gives null.
      String[] names = (String[]) TYPES.get(type);

      if(names == null) {
         return null;
      }

      return kind.equals("Handler") ? names[0] : kind.equals("Query") ? names[1] :
         names[2];
   }

   @Override
   public Object bind(Object user) throws Exception {
      // The returned session must be passed to the other calls for handler reuse; any other object
      // as session means a fresh handler per call that close never releases.
      return new Session(user);
   }

   @Override
   public XNode execute(Object session, String name, VariableTable vars)
      throws Exception
   {
      XQuery query = getQuery(name);

      if(query == null) {
         throw new Exception("Query not found: " + name);
      }

      // The user is null on this path.
      return execute(session, query, vars, null);
   }

   @Override
   public XNode execute(Object session, XQuery query, VariableTable vars,
                        Principal user) throws Exception
   {
      // An empty table is made when none is given; otherwise the caller's table reaches the
      // handler itself, so values a handler writes end up in the caller's table.
      if(vars == null) {
         vars = new VariableTable();
      }

      return getQueryHandler(session, query, vars).execute(query, vars, user);
   }

   /**
    * Run a cube selection on the OLAP processor of the domain of its data
    * source.
    */
   @Override
   public XNode execute(Object session, XDynamicQuery query, VariableTable vars,
                        Principal user) throws Exception
   {
      // A null processor means the data model is missing or names no processor class.
      OlapProcessor processor = getOlapProcessor(query.getSource(), session);

      if(processor == null) {
         throw new Exception("No OLAP processor for data source: " + query.getSource());
      }

      // The query must be a cube selection; any other dynamic query fails on the cast.
      return processor.execute((XCubeSelection) query,
         vars == null ? new VariableTable() : vars, user);
   }

   /**
    * Run a selection on a logical model: the source is the data source name,
    * a dot and the logical model name. The model handler of the data
    * source's type makes the query, which runs on the data source's handler.
    */
   @Override
   public XNode execute(Object session, XDataSelection sel, VariableTable vars,
                        Principal user) throws Exception
   {
      String src = sel.getSource();
      // The model is looked up by the text before the last dot: for "orders.Sales" that is
      // "orders", and the part after the dot is not used here. A null source or one with no dot
      // leads to the exception below.
      int dot = src == null ? -1 : src.lastIndexOf('.');
      XDataModel model = dot < 0 ? null : getDataModel(src.substring(0, dot));

      if(model == null) {
         throw new Exception("Data model not found: " + src);
      }

      // The data model holds the data source by name.
      XDataSource source = getDataSource(model.getDataSource());

      // Only the presence of a model handler class is checked; the query is then always prepared
      // by JDBCModelHandler, so the source's handler must be a JDBCHandler or the cast fails.
      if(source == null || Config.getModelHandlerClass(source.getType()) == null) {
         throw new Exception("No model handler for data source: " + model.getDataSource());
      }

      if(vars == null) {
         vars = new VariableTable();
      }

      XHandler handler = getHandler(session, source, vars);
      XQuery query = new JDBCModelHandler((JDBCHandler) handler).prepareQuery(
         sel, model, vars, user);
      // A null prepared query gives a null result rather than an error.
      return query == null ? null : handler.execute(query, vars, user);
   }

   /**
    * Get the handler that runs a query. A derived query runs on the handler
    * of its base query.
    */
   private XHandler getQueryHandler(Object session, XQuery query, VariableTable vars)
      throws Exception
   {
      // Each derived level gets a new DerivedHandler wrapping the handler of its base query, so
      // derived on derived nests wrappers; only the innermost handler comes from getHandler and is
      // cached in the session.
      if(query instanceof DerivedQuery) {
         XQuery base = ((DerivedQuery) query).getBaseQuery();

         if(base == null) {
            throw new Exception("Base query missing: " + query.getName());
         }

         DerivedHandler handler = new DerivedHandler();
         handler.setBaseHandler(getQueryHandler(session, base, vars));
         return handler;
      }

      return getHandler(session, query.getDataSource(), vars);
   }

   @Override
   public UserVariable[] getQueryParameters(Object session, XQuery query,
                                            boolean prompt)
      throws java.rmi.RemoteException
   {
      Vector params = new Vector();

      // Only user variables count; with prompt true, those not marked for prompting are left out.
      // The order follows the query's variable enumeration, and the session is not used.
      for(Enumeration names = query.getVariableNames(); names.hasMoreElements();) {
         XVariable var = query.getVariable((String) names.nextElement());

         if(var instanceof UserVariable &&
            (!prompt || ((UserVariable) var).isPrompt()))
         {
            params.addElement(var);
         }
      }

      UserVariable[] arr = new UserVariable[params.size()];
      params.copyInto(arr);
      return arr;
   }

   @Override
   public UserVariable[] getQueryParameters(Object session, String name,
                                            boolean prompt)
      throws java.rmi.RemoteException
   {
      XQuery query = getQuery(name);

      if(query == null) {
         // Unlike execute, a missing name is reported as a RemoteException here.
         throw new java.rmi.RemoteException("Query not found: " + name);
      }

      return getQueryParameters(session, query, prompt);
   }

   @Override
   public UserVariable[] getConnectionParameters(Object session, String query)
      throws java.rmi.RemoteException
   {
      XDataSource source;

      try {
         source = getQueryDataSource(query);
      }
      catch(Exception ex) {
         throw new java.rmi.RemoteException("Data source not read: " + query, ex);
      }

      // An unknown query or data source yields null here, which also gives an empty array.
      if(!(source instanceof JDBCDataSource)) {
         return new UserVariable[0];
      }

      JDBCDataSource ds = (JDBCDataSource) source;

      // The && binds first: no parameters when login is not required, or when a non-empty user
      // name is already stored.
      if(!ds.isRequireLogin() || ds.getUser() != null && ds.getUser().length() > 0) {
         return new UserVariable[0];
      }

      // For a data source "orders" the names are "_Db_User_orders" and "_Db_Password_orders"; the
      // password is hidden when prompted.
      UserVariable user = new UserVariable("_Db_User_" + ds.getName());
      user.setAlias("User");
      UserVariable pass = new UserVariable("_Db_Password_" + ds.getName());
      pass.setAlias("Password");
      pass.setHidden(true);
      return new UserVariable[] {user, pass};
   }

   /**
    * Get the data source named after a colon (":name"), or the data source of
    * a query, or null.
    */
   private XDataSource getQueryDataSource(String query) throws Exception {
      // A leading colon names a data source directly, so ":orders" looks up "orders"; anything
      // else is a query name. The argument must not be null.
      if(query.startsWith(":")) {
         return getDataSource(query.substring(1));
      }

      XQuery xquery = getQuery(query);
      return xquery == null ? null : xquery.getDataSource();
   }

   @Override
   public void testDataSource(Object session, XDataSource source, VariableTable vars)
      throws Exception
   {
      // A fresh handler outside any session is used, and it is closed even when the test throws.
      XHandler handler = createHandler(source);

      try {
         handler.testDataSource(source, vars);
      }
      finally {
         handler.close();
      }
   }

   @Override
   public void connect(Object session, String query, VariableTable vars)
      throws Exception
   {
      XDataSource source = getQueryDataSource(query);

      if(source == null) {
         throw new Exception("Data source not found: " + query);
      }

      if(session instanceof Session) {
         // The cached handler is dropped and closed first, so the new variables, such as a fresh
         // login, take effect; otherwise getHandler would return the old connection.
         XHandler old = (XHandler) ((Session) session).handlers.remove(source.getName());

         if(old != null) {
            old.close();
         }
      }

      // Without a session the new handler is connected and then not kept.
      getHandler(session, source, vars);
   }

   @Override
   public Enumeration getQueries() throws Exception {
      Vector queries = new Vector();
      String[] names = getQueryNames();

      for(int i = 0; i < names.length; i++) {
         // The names are a snapshot, so a query removed in between is skipped by the null check.
         XQuery query = getQuery(names[i]);

         if(query != null) {
            queries.addElement(query);
         }
      }

      return queries.elements();
   }

   @Override
   public void close(Object session) throws Exception {
      if(session instanceof Session) {
         Hashtable handlers = ((Session) session).handlers;

         for(Enumeration e = handlers.elements(); e.hasMoreElements();) {
            // A failing close is logged so the remaining handlers are still closed.
            try {
               ((XHandler) e.nextElement()).close();
            }
            catch(Exception ex) {
               ReportLog.print(ex, ReportLog.ERROR);
            }
         }

         // Clearing lets the same session be used again, with handlers created anew.
         handlers.clear();
      }
   }

   @Override
   public XHandler getHandler(Object session, XDataSource source, VariableTable vars)
      throws Exception
   {
      if(source == null) {
         throw new Exception("Data source missing");
      }

      Hashtable handlers = session instanceof Session ?
         ((Session) session).handlers : null;
      XHandler handler = handlers == null ? null :
         (XHandler) handlers.get(source.getName());

      // A cached handler is returned as is; the variables only matter when the handler is first
      // connected.
      if(handler != null) {
         return handler;
      }

      handler = createHandler(source);
      handler.connect(source, vars);

      // The handler is cached only after connect succeeds. A source without a name is never
      // cached, since Hashtable rejects null keys.
      if(handlers != null && source.getName() != null) {
         handlers.put(source.getName(), handler);
      }

      return handler;
   }

   /**
    * Create the handler of the type of a data source.
    */
   private XHandler createHandler(XDataSource source) throws Exception {
      String cls = getClassName("Handler", source.getType());

      if(cls == null) {
         throw new Exception("Data source type not supported: " + source.getType());
      }

      // Each handler class needs a public no-argument constructor.
      return (XHandler) Class.forName(cls).getConstructor().newInstance();
   }

   @Override
   public XDataSource getDataSource(String name) throws Exception {
      return DataSourceRegistry.getRegistry().getDataSource(name);
   }

   @Override
   public String[] getDataSourceNames() throws RemoteException {
      return DataSourceRegistry.getRegistry().getDataSourceNames();
   }

   @Override
   public void updateDataSource(XDataSource source, String oname) throws Exception {
      DataSourceRegistry reg = DataSourceRegistry.getRegistry();

      // A rename removes the entry under the old name before the new one is set; the whole
      // registry is then written to its file.
      if(oname != null && !oname.equals(source.getName())) {
         reg.removeDataSource(oname);
      }

      reg.setDataSource(source);
      reg.save();
   }

   @Override
   public void removeDataSource(String name) throws Exception {
      DataSourceRegistry.getRegistry().removeDataSource(name);
      // The removal is written to the registry file at once.
      DataSourceRegistry.getRegistry().save();
   }

   /**
    * Remove a data source unless a query uses it.
    * @param force true to remove it even so.
    * @return false if it was kept because a query uses it.
    */
   public boolean removeDataSource(String name, boolean force) throws Exception {
      String[] queries = getQueryNames();

      // With force the loop does not run. Otherwise the first query whose data source has this
      // name stops the removal and returns false; name must not be null.
      for(int i = 0; !force && i < queries.length; i++) {
         XQuery query = getQuery(queries[i]);
         XDataSource source = query == null ? null : query.getDataSource();

         if(source != null && name.equals(source.getName())) {
            return false;
         }
      }

      removeDataSource(name);
      return true;
   }

   @Override
   public XDataModel getDataModel(String name) throws RemoteException {
      return DataSourceRegistry.getRegistry().getDataModel(name);
   }

   @Override
   public String[] getDataModelNames() throws Exception {
      return DataSourceRegistry.getRegistry().getDataModelNames();
   }

   @Override
   public VirtualPrivateModel[] getVirtualPrivateModels(String model) throws Exception {
      XDataModel dmodel = getDataModel(model);
      // A missing model gives an empty array.
      List list = dmodel == null ? new ArrayList() :
         Collections.list(dmodel.getVirtualPrivateModels());
      return (VirtualPrivateModel[]) list.toArray(new VirtualPrivateModel[list.size()]);
   }

   @Override
   public int getDataModelPriority(String model, String vpm) throws Exception {
      XDataModel dmodel = getDataModel(model);
      VirtualPrivateModel vmodel = dmodel == null ? null : dmodel.getVirtualPrivateModel(vpm);
      // A missing model or private model gives priority 0.
      return vmodel == null ? 0 : vmodel.getPriority();
   }

   @Override
   public void setDataModelPriority(String model, String vpm, int priority) throws Exception {
      XDataModel dmodel = getDataModel(model);
      VirtualPrivateModel vmodel = dmodel == null ? null : dmodel.getVirtualPrivateModel(vpm);

      // A missing model or private model is ignored; the change is made on the loaded object and
      // nothing is saved here.
      if(vmodel != null) {
         vmodel.setPriority(priority);
      }
   }

   /**
    * Get the OLAP domain of a data source: its data model.
    */
   @Override
   public XDomain getDomain(String name) throws Exception {
      // The domain is the data model looked up under the same name.
      return getDataModel(name);
   }

   /**
    * Get the members of a level of a cube dimension from the OLAP processor
    * named by the domain of the data source.
    */
   @Override
   public Enumeration getLevelMembers(String ds, Object session, VariableTable vars,
                                      Principal user, String cube, String dim,
                                      String level, Object[] values)
      throws Exception
   {
      OlapProcessor processor = getOlapProcessor(ds, session);

      if(processor == null) {
         // No processor means an empty enumeration rather than an error.
         return new Vector().elements();
      }

      return processor.getLevelMembers(cube, dim, level, values, vars, user);
   }

   /**
    * Create the OLAP processor named by the domain of a data source, or null
    * if the domain names none.
    */
   private OlapProcessor getOlapProcessor(String ds, Object session) throws Exception {
      XDomain domain = getDomain(ds);

      if(domain == null || domain.getOlapProcessorClass() == null) {
         return null;
      }

      // A new processor is built on each call and given the domain and session; nothing keeps it
      // between calls.
      OlapProcessor processor = (OlapProcessor)
         Class.forName(domain.getOlapProcessorClass()).getConstructor().newInstance();
      processor.setDomain(domain);
      processor.setSession(session);
      return processor;
   }

   @Override
   public XQuery getQuery(String name) throws java.rmi.RemoteException {
      return QueryRegistry.getRegistry().getQuery(name);
   }

   @Override
   public String[] getQueryNames() throws Exception {
      return QueryRegistry.getRegistry().getQueryNames();
   }

   @Override
   public void updateQuery(XQuery query, String oname) throws Exception {
      QueryRegistry reg = QueryRegistry.getRegistry();

      // As for data sources, a rename first removes the old entry, then the whole registry is
      // saved.
      if(oname != null && !oname.equals(query.getName())) {
         reg.removeQuery(oname);
      }

      reg.setQuery(query);
      reg.save();
   }

   @Override
   public void removeQuery(String name) throws Exception {
      QueryRegistry.getRegistry().removeQuery(name);
      QueryRegistry.getRegistry().save();
   }

   @Override
   public void refreshMetaData() throws Exception {
      // Data sources are reloaded first because queries look up their data source by name while
      // they are parsed, so reloading queries second binds them to the reloaded data sources;
      // refresh(true) also tells the refresh listeners.
      DataSourceRegistry.getRegistry().refresh();
      QueryRegistry.getRegistry().refresh(true);
   }

   /**
    * The handlers a session has connected, by data source name.
    */
   private static class Session {
      Session(Object user) {
         this.user = user;
      }

      Object user;
      /**
       * Keyed by data source name; filled by getHandler and emptied by connect and close.
       */
      Hashtable handlers = new Hashtable();
   }

   // type -> handler, query and data source class
   private static final Hashtable TYPES = new Hashtable();

   static {
      // Each entry is handler, query and data source class, in the order getClassName reads them;
      // the derived type has a handler and query but no data source class.
      TYPES.put("jdbc", new String[] {"fendato.uql.jdbc.JDBCHandler",
         "fendato.uql.jdbc.JDBCQuery", "fendato.uql.jdbc.JDBCDataSource"});
      TYPES.put("xml", new String[] {"fendato.uql.xml.XMLHandler",
         "fendato.uql.xml.XMLQuery", "fendato.uql.xml.XMLDataSource"});
      TYPES.put("text", new String[] {"fendato.uql.text.TextHandler",
         "fendato.uql.text.TextQuery", "fendato.uql.text.TextDataSource"});
      TYPES.put("soap", new String[] {"fendato.uql.soap.SoapHandler",
         "fendato.uql.soap.SoapQuery", "fendato.uql.soap.SoapDataSource"});
      TYPES.put("ejb", new String[] {"fendato.uql.ejb.EJBHandler",
         "fendato.uql.ejb.EJBQuery", "fendato.uql.ejb.EJBDataSource"});
      TYPES.put("corba", new String[] {"fendato.uql.corba.CorbaHandler",
         "fendato.uql.corba.CorbaQuery", "fendato.uql.corba.CorbaDataSource"});
      TYPES.put("object", new String[] {"fendato.uql.object.ObjectHandler",
         "fendato.uql.object.ObjectQuery", "fendato.uql.object.ObjectDataSource"});
      TYPES.put("derived", new String[] {"fendato.uql.util.DerivedHandler",
         "fendato.uql.util.DerivedQuery", null});
   }
}
