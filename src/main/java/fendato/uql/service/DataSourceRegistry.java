package fendato.uql.service;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.uql.XDataSource;
import fendato.uql.erm.XDataModel;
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
import java.util.Enumeration;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DataSourceRegistry holds the data source definitions of the registry file
 * named by the property "datasource.registry.file" (default
 * "datasource.xml" in the home folder):
 * <pre>
 * &lt;registry&gt;
 *   &lt;datasource name="orders"&gt;&lt;ds_jdbc ...&gt;...&lt;/ds_jdbc&gt;&lt;/datasource&gt;
 * &lt;/registry&gt;
 * </pre>
 * The element ds_TYPE is read by the data source class of the type. The
 * data models of the sources follow the sources, as dataModel elements.
 */
public class DataSourceRegistry {
   /**
    * Get the registry of the process, loading it on first use.
    */
   public static synchronized DataSourceRegistry getRegistry() {
      // a registry file set since loading is loaded in its place
      if(registry == null || !registry.path.equals(registry.getFile())) {
         registry = new DataSourceRegistry();
      }

      return registry;
   }

   /**
    * Drop the registry, so the next call reloads the file.
    */
   public static synchronized void clear() {
      registry = null;
   }

   /**
    * Create a registry and load the registry file.
    */
   protected DataSourceRegistry() {
      load();
   }

   /**
    * Get the path of the registry file.
    */
   public String getFile() {
      return ReportEnv.getPath("datasource.registry.file", "datasource.xml");
   }

   private void load() {
      path = getFile();
      File file = new File(path);
      sources.removeAllElements();
      models.removeAllElements();

      if(!file.exists()) {
         return;
      }

      try(InputStream in = new FileInputStream(file)) {
         parseXML(Tool.parseXML(in).getDocumentElement());
         ts = file.lastModified();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Read the data sources of a registry element.
    */
   public synchronized void parseXML(Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, "datasource");

      for(int i = 0; i < list.getLength(); i++) {
         Element dnode = (Element) list.item(i);
         Element def = Tool.findChildElement(dnode);

         if(def == null || !def.getTagName().startsWith("ds_")) {
            continue;
         }

         XDataSource source = createDataSource(def.getTagName().substring(3));

         if(source == null) {
            ReportLog.print("Data source type not supported: " + def.getTagName(), ReportLog.ERROR);
            continue;
         }

         source.setName(Tool.getAttribute(dnode, "name"));
         source.parseXML(def);
         setDataSource(source);
      }

      list = Tool.getChildNodesByTagName(elem, "dataModel");

      for(int i = 0; i < list.getLength(); i++) {
         XDataModel model = new XDataModel();
         model.parseXML((Element) list.item(i));
         setDataModel(model);
      }
   }

   /**
    * Create a data source of a type.
    */
   public static XDataSource createDataSource(String type) {
      String cls = XEngine.getClassName("DataSource", type);

      try {
         return cls == null ? null :
            (XDataSource) Class.forName(cls).getConstructor().newInstance();
      }
      catch(Throwable ex) {
         ReportLog.print("Data source class of " + type + " not available: " + ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Write the registry element.
    */
   public synchronized void writeXML(PrintWriter writer) {
      writer.println("<registry>");

      for(int i = 0; i < sources.size(); i++) {
         XDataSource source = (XDataSource) sources.elementAt(i);
         writer.println("<datasource name=\"" + Tool.escape(source.getName()) + "\">");
         source.writeXML(writer);
         writer.println("</datasource>");
      }

      for(int i = 0; i < models.size(); i++) {
         ((XDataModel) models.elementAt(i)).writeXML(writer);
      }

      writer.println("</registry>");
   }

   /**
    * Write the registry to the registry file.
    */
   public synchronized void save() {
      try(OutputStream out = new FileOutputStream(getFile())) {
         save(out);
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
    * Get a data source by name, or null.
    */
   public synchronized XDataSource getDataSource(String name) {
      for(int i = 0; i < sources.size(); i++) {
         XDataSource source = (XDataSource) sources.elementAt(i);

         if(Tool.equals(name, source.getName())) {
            return source;
         }
      }

      return null;
   }

   /**
    * Get the names of the data sources.
    */
   public synchronized String[] getDataSourceNames() {
      String[] names = new String[sources.size()];

      for(int i = 0; i < names.length; i++) {
         names[i] = ((XDataSource) sources.elementAt(i)).getName();
      }

      return names;
   }

   /**
    * Add or replace a data source by its name.
    */
   public synchronized void setDataSource(XDataSource source) {
      for(int i = 0; i < sources.size(); i++) {
         if(Tool.equals(source.getName(),
            ((XDataSource) sources.elementAt(i)).getName()))
         {
            sources.setElementAt(source, i);
            return;
         }
      }

      sources.addElement(source);
   }

   /**
    * Remove a data source.
    */
   public synchronized void removeDataSource(String name) {
      XDataSource source = getDataSource(name);

      if(source != null) {
         sources.removeElement(source);
      }
   }

   /**
    * Remove all data sources and their data models, as before the registry
    * is read again from a whole document.
    */
   public synchronized void removeAllDataSources() {
      sources.removeAllElements();
      models.removeAllElements();
   }

   /**
    * Add the data sources and data models of a registry file to this
    * registry.
    * @param in the registry file's content.
    * @param overwrite true to replace a data source or model of the same
    * name, false to keep it.
    */
   public synchronized void load(InputStream in, boolean overwrite) throws Exception {
      Vector osources = sources;
      Vector omodels = models;
      sources = new Vector();
      models = new Vector();
      Vector nsources = sources;
      Vector nmodels = models;

      try {
         parseXML(Tool.parseXML(in).getDocumentElement());
      }
      finally {
         sources = osources;
         models = omodels;
      }

      for(int i = 0; i < nsources.size(); i++) {
         XDataSource source = (XDataSource) nsources.elementAt(i);

         if(overwrite || getDataSource(source.getName()) == null) {
            setDataSource(source);
         }
      }

      for(int i = 0; i < nmodels.size(); i++) {
         XDataModel model = (XDataModel) nmodels.elementAt(i);

         if(overwrite || getDataModel(model.getDataSource()) == null) {
            setDataModel(model);
         }
      }
   }

   /**
    * Get the data model of a data source, or null.
    */
   public synchronized XDataModel getDataModel(String name) {
      for(int i = 0; i < models.size(); i++) {
         XDataModel model = (XDataModel) models.elementAt(i);

         if(Tool.equals(name, model.getDataSource())) {
            return model;
         }
      }

      return null;
   }

   /**
    * Get the names of the data sources that have a data model.
    */
   public synchronized String[] getDataModelNames() {
      String[] names = new String[models.size()];

      for(int i = 0; i < names.length; i++) {
         names[i] = ((XDataModel) models.elementAt(i)).getDataSource();
      }

      return names;
   }

   /**
    * Add or replace the data model of a data source.
    */
   public synchronized void setDataModel(XDataModel model) {
      XDataModel old = getDataModel(model.getDataSource());

      if(old != null) {
         models.setElementAt(model, models.indexOf(old));
      }
      else {
         models.addElement(model);
      }
   }

   /**
    * Remove the data model of a data source.
    */
   public synchronized void removeDataModel(String name) {
      XDataModel model = getDataModel(name);

      if(model != null) {
         models.removeElement(model);
      }
   }

   /**
    * Get the time the registry was last loaded or saved.
    */
   public long lastModified() {
      return ts;
   }

   /**
    * Reload the registry file and tell the listeners.
    */
   public void refresh() {
      long ots;

      synchronized(this) {
         ots = ts;
         load();
      }

      fireEvent(ots);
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

   private void fireEvent(long ots) {
      PropertyChangeEvent evt = new PropertyChangeEvent(this, "DataSourceRegistry",
         Long.valueOf(ots), Long.valueOf(ts));

      for(Enumeration e = ((Vector) listeners.clone()).elements(); e.hasMoreElements();) {
         ((PropertyChangeListener) e.nextElement()).propertyChange(evt);
      }
   }

   private static DataSourceRegistry registry;
   private String path;
   private Vector sources = new Vector();
   private Vector models = new Vector();
   private Vector listeners = new Vector();
   private long ts;
}
