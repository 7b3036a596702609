package fendato.uql.service;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.uql.XDataSource;
import fendato.uql.XQuery;
import fendato.util.Tool;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * QueryRegistry holds the query definitions of the registry file named by
 * the property "query.registry.file" (default "query.xml" in the home
 * folder):
 * <pre>
 * &lt;registry&gt;
 *   &lt;query name="q1" datasource="orders" maxrows="0" timeout="0"&gt;
 *     &lt;query_jdbc&gt;...&lt;/query_jdbc&gt;
 *   &lt;/query&gt;
 * &lt;/registry&gt;
 * </pre>
 * At design time with shared team resources (team.resource.local false) the
 * registry is the remote registry of the report server.
 */
public class QueryRegistry {
   /**
    * Get the registry of the process, loading it on first use.
    */
   public static synchronized QueryRegistry getRegistry() {
      if(registry == null) {
         try {
            boolean remote = ReportEnv.isDesignTime() &&
               "false".equals(ReportEnv.getProperty("team.resource.local", "true"));

            if(remote) {
               // the remote registry runs the team protocol of the designer
               Constructor cstr = Class.forName(
                  "fendato.uql.service.RemoteQueryRegistry").getDeclaredConstructor();
               cstr.setAccessible(true);
               registry = (QueryRegistry) cstr.newInstance();
            }
            else {
               registry = new QueryRegistry();
            }
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }

      return registry;
   }

   /**
    * Drop the registry, so the next call reloads it.
    */
   public static synchronized void clear() {
      if(registry != null) {
         registry.teardown();
      }

      registry = null;
   }

   /**
    * Create a registry and load it.
    */
   protected QueryRegistry() throws Exception {
      init(false);
   }

   /**
    * Load the registry file.
    * @param event true to tell the listeners.
    */
   protected synchronized void init(boolean event) {
      File file = new File(getFile());
      long ots = ts;

      if(!file.exists()) {
         return;
      }

      try(InputStream in = new FileInputStream(file)) {
         Element root = Tool.parseXML(in).getDocumentElement();
         removeAllQueries();
         parseXML(root);
         ts = file.lastModified();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      if(event) {
         fireEvent(ots);
      }
   }

   /**
    * Release what the registry holds when it is dropped.
    */
   protected synchronized void teardown() {
   }

   /**
    * Called periodically by a registry that keeps up with a shared copy.
    */
   protected void heartbeat() {
   }

   /**
    * Get the path of the registry file.
    */
   public String getFile() {
      return ReportEnv.getPath("query.registry.file", "query.xml");
   }

   /**
    * Reload the registry.
    * @param fire true to tell the listeners.
    */
   public void refresh(boolean fire) {
      init(fire);
   }

   /**
    * Read the queries of a registry element. The data sources are found in
    * the data source registry.
    */
   public synchronized void parseXML(Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, "query");

      for(int i = 0; i < list.getLength(); i++) {
         Element qnode = (Element) list.item(i);
         Element def = Tool.findChildElement(qnode);

         if(def == null || !def.getTagName().startsWith("query_")) {
            continue;
         }

         try {
            setQuery(createQuery(qnode, def));
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }
   }

   /**
    * Create a query from its registry element and definition element.
    */
   public static XQuery createQuery(Element qnode, Element def) throws Exception {
      String type = def.getTagName().substring(6);
      String cls = XEngine.getClassName("Query", type);

      if(cls == null) {
         throw new Exception("Query type not supported: " + def.getTagName());
      }

      XQuery query = (XQuery) Class.forName(cls).getConstructor().newInstance();
      query.setName(Tool.getAttribute(qnode, "name"));
      String dsname = Tool.getAttribute(qnode, "datasource");

      if(dsname != null) {
         XDataSource source = DataSourceRegistry.getRegistry().getDataSource(dsname);

         if(source == null) {
            throw new Exception("Data source of query " + query.getName() +
               " not found: " + dsname);
         }

         query.setDataSource(source);
      }

      String val = Tool.getAttribute(qnode, "maxrows");
      query.setMaxRows(val == null ? 0 : Integer.parseInt(val));
      val = Tool.getAttribute(qnode, "timeout");
      query.setTimeout(val == null ? 0 : Integer.parseInt(val));
      query.setFolder(Tool.getAttribute(qnode, "folder"));
      query.setPartition(Tool.getAttribute(qnode, "partition"));
      query.setVisible(!"false".equals(Tool.getAttribute(qnode, "visible")));
      query.parseXML(def);
      return query;
   }

   /**
    * Write the registry element.
    */
   public synchronized void writeXML(PrintWriter writer) throws Exception {
      writer.println("<registry>");

      for(int i = 0; i < queries.size(); i++) {
         XQuery query = (XQuery) queries.elementAt(i);
         writer.print("<query name=\"" + Tool.escape(query.getName()) + "\"");

         if(query.getDataSource() != null && !"derived".equals(query.getType())) {
            writer.print(" datasource=\"" +
               Tool.escape(query.getDataSource().getName()) + "\"");
         }

         if(query.getFolder() != null) {
            writer.print(" folder=\"" + Tool.escape(query.getFolder()) + "\"");
         }

         if(query.getPartition() != null) {
            writer.print(" partition=\"" + Tool.escape(query.getPartition()) + "\"");
         }

         writer.println(" maxrows=\"" + query.getMaxRows() + "\" timeout=\"" +
            query.getTimeout() + "\" visible=\"" + query.isVisible() + "\">");
         query.writeXML(writer);
         writer.println("</query>");
      }

      writer.println("</registry>");
   }

   /**
    * Write the registry to the registry file.
    */
   public synchronized void save() {
      try(OutputStream out = new FileOutputStream(getFile())) {
         save(out);
         out.close();
         ts = new File(getFile()).lastModified();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the registry to a stream.
    */
   public synchronized void save(OutputStream out) throws Exception {
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
      writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      writeXML(writer);
      writer.flush();
   }

   /**
    * Read queries from a stream into the registry.
    * @param overwrite true to replace queries of the same name.
    */
   public synchronized void load(InputStream in, boolean overwrite) throws Exception {
      QueryRegistry reg = new QueryRegistry(false);
      reg.parseXML(Tool.parseXML(in).getDocumentElement());

      for(int i = 0; i < reg.queries.size(); i++) {
         XQuery query = (XQuery) reg.queries.elementAt(i);

         if(overwrite || getQuery(query.getName()) == null) {
            setQuery(query);
         }
      }
   }

   private QueryRegistry(boolean load) {
   }

   /**
    * Get a query by name, or null.
    */
   public synchronized XQuery getQuery(String name) {
      for(int i = 0; i < queries.size(); i++) {
         XQuery query = (XQuery) queries.elementAt(i);

         if(Tool.equals(name, query.getName())) {
            return query;
         }
      }

      return null;
   }

   /**
    * Get the names of the queries.
    */
   public synchronized String[] getQueryNames() {
      String[] names = new String[queries.size()];

      for(int i = 0; i < names.length; i++) {
         names[i] = ((XQuery) queries.elementAt(i)).getName();
      }

      return names;
   }

   /**
    * Add or replace a query by its name.
    */
   public synchronized void setQuery(XQuery query) {
      for(int i = 0; i < queries.size(); i++) {
         if(Tool.equals(query.getName(), ((XQuery) queries.elementAt(i)).getName())) {
            queries.setElementAt(query, i);
            return;
         }
      }

      queries.addElement(query);
   }

   /**
    * Remove a query.
    */
   public synchronized void removeQuery(String name) {
      XQuery query = getQuery(name);

      if(query != null) {
         queries.removeElement(query);
      }
   }

   /**
    * Remove all queries.
    */
   public synchronized void removeAllQueries() {
      queries.removeAllElements();
   }

   /**
    * Get the time the registry was last loaded or saved.
    */
   public long lastModified() {
      return ts;
   }

   /**
    * Add a listener told when the registry is reloaded.
    */
   public void addRefreshedListener(PropertyChangeListener listener) {
      listeners.addElement(listener);
   }

   /**
    * Remove a refresh listener.
    */
   public void removeRefreshedListener(PropertyChangeListener listener) {
      listeners.removeElement(listener);
   }

   /**
    * Tell the listeners the registry changed since the time given.
    */
   protected void fireEvent(long ots) {
      PropertyChangeEvent evt = new PropertyChangeEvent(this, "QueryRegistry",
         Long.valueOf(ots), Long.valueOf(ts));

      for(Enumeration e = ((Vector) listeners.clone()).elements(); e.hasMoreElements();) {
         ((PropertyChangeListener) e.nextElement()).propertyChange(evt);
      }
   }

   private static QueryRegistry registry;
   /**
    * The time of the loaded registry.
    */
   protected long ts;
   private Vector queries = new Vector();
   private Vector listeners = new Vector();
}
