package fendato.sree.web.dashboard;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The dashboards of the server (the global registry), of each user, and the
 * dashboard layouts, each kept in an XML file of the data space:
 * $(sree.home)/dashboard-registry.xml, portal/&lt;user&gt;/dashboard-registry.xml
 * and dashboard-layouts.xml. Each dashboard is a node holding its name and the
 * dashboard's own XML, whose class attribute names its class.
 */
public class DashboardRegistry {
   /**
    * The servlet configuration of the web application the dashboards run in,
    * given to each dashboard read.
    */
   public static ServletConfig servletConfig = null;

   /**
    * Get the global registry.
    */
   public static DashboardRegistry getRegistry() {
      return getRegistry0(REGISTRY);
   }

   /**
    * Get the registry of a user; the global registry if the user is null.
    */
   public static DashboardRegistry getRegistry(String user) {
      if(user == null) {
         return getRegistry();
      }

      return getRegistry0("portal/" + user + "/" + REGISTRY);
   }

   /**
    * Get the registry of the dashboard layouts.
    */
   public static DashboardRegistry getLayouts() {
      return getRegistry0(LAYOUTS);
   }

   /**
    * Drop the registry of a user kept in memory, so that it is read again.
    */
   public static synchronized void clear(String user) {
      registries.remove("portal/" + user + "/" + REGISTRY);
   }

   private static synchronized DashboardRegistry getRegistry0(String file) {
      DashboardRegistry registry = (DashboardRegistry) registries.get(file);

      if(registry == null) {
         registry = new DashboardRegistry(file);
         registries.put(file, registry);
      }

      return registry;
   }

   private DashboardRegistry(String file) {
      this.path = SreeEnv.getPath("$(sree.home)/" + file);
      load();
   }

   /**
    * Get a dashboard by its name, null if there is none.
    */
   public synchronized Dashboard getDashboard(String name) {
      return name == null ? null : (Dashboard) dashboards.get(name);
   }

   /**
    * Get the names of the dashboards, in the order they were added.
    */
   public synchronized String[] getDashboardNames() {
      return (String[]) names.toArray(new String[names.size()]);
   }

   /**
    * Add a dashboard, or replace the one of the same name.
    */
   public synchronized void addDashboard(String name, Dashboard dashboard) {
      if(!names.contains(name)) {
         names.add(name);
      }

      dashboards.put(name, dashboard);
   }

   /**
    * Remove a dashboard.
    */
   public synchronized void removeDashboard(String name) {
      names.remove(name);
      dashboards.remove(name);
   }

   /**
    * Rename a dashboard, keeping its place; a dashboard of the new name is
    * replaced.
    */
   public synchronized void renameDashboard(String oname, String nname) {
      int idx = names.indexOf(oname);

      if(idx < 0 || oname.equals(nname)) {
         return;
      }

      Dashboard dashboard = (Dashboard) dashboards.remove(oname);
      removeDashboard(nname);
      names.set(names.indexOf(oname), nname);
      dashboards.put(nname, dashboard);
   }

   /**
    * Write the registry to its file.
    */
   public synchronized void save() throws Exception {
      DataSpace space = DataSpace.getDataSpace();
      OutputStream output = space.getOutputStream(null, path);

      try {
         PrintWriter writer =
            new PrintWriter(new OutputStreamWriter(output, "UTF8"));
         writer.println("<?xml version=\"1.0\"?>");
         writer.println("<dashboardRegistry>");
         writer.println("<Version>9.5</Version>");

         for(int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            writer.print("<node><name><![CDATA[" + name + "]]></name>");
            ((Dashboard) dashboards.get(name)).writeXML(writer);
            writer.println("</node>");
         }

         writer.println("</dashboardRegistry>");
         writer.flush();
      }
      finally {
         space.releaseOutputStream(output);
      }
   }

   /**
    * Read the registry from its file; a missing file is an empty registry.
    */
   private void load() {
      DataSpace space = DataSpace.getDataSpace();
      InputStream input = null;

      try {
         if(!space.exists(null, path)) {
            return;
         }

         input = space.getInputStream(null, path);
         Document doc = Tool.parseXML(input);
         NodeList nodes = doc.getDocumentElement().getElementsByTagName("node");

         for(int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            String name = Tool.getValue(
               Tool.getChildNodeByTagName(node, "name"));
            Element delem = Tool.getChildNodeByTagName(node, "dashboard");

            try {
               Dashboard dashboard = (Dashboard) Class.forName(
                  Tool.getAttribute(delem, "class")).getConstructor().newInstance();
               dashboard.setServletConfig(servletConfig);
               dashboard.parseXML(delem);
               addDashboard(name, dashboard);
            }
            catch(Exception ex) {
               SreeLog.print("Failed to read dashboard " + name + " of " + path, SreeLog.ERROR);
               SreeLog.print(ex, SreeLog.ERROR);
            }
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
      finally {
         space.releaseInputStream(input);
      }
   }

   private static final String REGISTRY = "dashboard-registry.xml";
   private static final String LAYOUTS = "dashboard-layouts.xml";
   private static final Hashtable registries = new Hashtable();
   private final String path;
   private final Vector names = new Vector();
   private final Hashtable dashboards = new Hashtable();
}
