package fendato.sree.web.dashboard;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.uql.util.Identity;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DashboardManager keeps which dashboards each user, group and role sees, in
 * order, and for each user the dashboards the user made and those of them
 * the user turned off. It is kept in $(sree.home)/dashboard-manager.xml.
 */
public class DashboardManager {
   /**
    * Get the manager, reading its file the first time.
    */
   public static synchronized DashboardManager getManager() {
      if(manager == null) {
         manager = new DashboardManager();
         manager.load();
      }

      return manager;
   }

   private DashboardManager() {
      path = SreeEnv.getPath("$(sree.home)/" + FILE);
   }

   /**
    * Get the dashboards an identity sees, in order. A user with no list set
    * sees the dashboards of the user's roles and groups and the dashboards
    * the user made, but not those the user turned off.
    */
   public synchronized String[] getDashboards(Identity identity) {
      Vector list = (Vector) dashboards.get(getKey(identity));

      if(list == null && identity.getType() == Identity.USER) {
         list = new Vector();
         addAll(list, identity.getRoles(), Identity.ROLE);
         addAll(list, identity.getGroups(), Identity.GROUP);
         Vector own = (Vector) userDashboards.get(identity.getName());

         for(int i = 0; own != null && i < own.size(); i++) {
            if(!list.contains(own.get(i))) {
               list.add(own.get(i));
            }
         }

         Vector off = (Vector) deselected.get(identity.getName());

         if(off != null) {
            list.removeAll(off);
         }
      }

      return list == null ? new String[0] :
         (String[]) list.toArray(new String[list.size()]);
   }

   private void addAll(Vector list, String[] names, int type) {
      for(int i = 0; names != null && i < names.length; i++) {
         Vector dlist = (Vector) dashboards.get(type + ":" + names[i]);

         for(int j = 0; dlist != null && j < dlist.size(); j++) {
            if(!list.contains(dlist.get(j))) {
               list.add(dlist.get(j));
            }
         }
      }
   }

   /**
    * Set the dashboards an identity sees, in order; null removes the list.
    */
   public synchronized void setDashboards(Identity identity, String[] names) {
      if(names == null) {
         dashboards.remove(getKey(identity));
      }
      else {
         dashboards.put(getKey(identity), toVector(names));
      }
   }

   /**
    * Set the dashboards a user made that the user turned off.
    */
   public synchronized void setDeselectedDashboards(Identity identity,
                                                    String[] names)
   {
      if(names == null || names.length == 0) {
         deselected.remove(identity.getName());
      }
      else {
         deselected.put(identity.getName(), toVector(names));
      }
   }

   /**
    * Get the dashboards a user made.
    */
   public synchronized String[] getUserDashboards(String user) {
      Vector own = user == null ? null : (Vector) userDashboards.get(user);
      return own == null ? new String[0] :
         (String[]) own.toArray(new String[own.size()]);
   }

   /**
    * Record a dashboard a user made; it is added at the end of the list the
    * user sees, if the user has one.
    */
   public synchronized void addDashboard(Identity identity, String name) {
      Vector own = (Vector) userDashboards.get(identity.getName());

      if(own == null) {
         own = new Vector();
         userDashboards.put(identity.getName(), own);
      }

      if(!own.contains(name)) {
         own.add(name);
      }

      Vector list = (Vector) dashboards.get(getKey(identity));

      if(list != null && !list.contains(name)) {
         list.add(name);
      }
   }

   /**
    * Get the users that have dashboards of their own or a dashboard list.
    */
   public synchronized String[] getDashboardUsers() {
      Vector users = new Vector(userDashboards.keySet());
      String prefix = Identity.USER + ":";

      for(Enumeration keys = dashboards.keys(); keys.hasMoreElements(); ) {
         String key = (String) keys.nextElement();

         if(key.startsWith(prefix) && !users.contains(key.substring(2))) {
            users.add(key.substring(2));
         }
      }

      return (String[]) users.toArray(new String[users.size()]);
   }

   /**
    * Write the manager to its file.
    */
   public synchronized void save() throws Exception {
      DataSpace space = DataSpace.getDataSpace();
      OutputStream output = space.getOutputStream(null, path);

      try {
         PrintWriter writer =
            new PrintWriter(new OutputStreamWriter(output, "UTF8"));
         writer.println("<?xml version=\"1.0\"?>");
         writer.println("<dashboardManager>");
         writeLists(writer, "identity", "key", dashboards);
         writeLists(writer, "user", "name", userDashboards);
         writeLists(writer, "deselected", "name", deselected);
         writer.println("</dashboardManager>");
         writer.flush();
      }
      finally {
         space.releaseOutputStream(output);
      }
   }

   private static void writeLists(PrintWriter writer, String tag, String attr,
                                  Hashtable map)
   {
      for(Enumeration keys = map.keys(); keys.hasMoreElements(); ) {
         String key = (String) keys.nextElement();
         Vector list = (Vector) map.get(key);
         writer.print("<" + tag + " " + attr + "=\"" + Tool.escape(key) + "\">");

         for(int i = 0; i < list.size(); i++) {
            writer.print("<dashboard><![CDATA[" + list.get(i) + "]]></dashboard>");
         }

         writer.println("</" + tag + ">");
      }
   }

   private void load() {
      DataSpace space = DataSpace.getDataSpace();

      try {
         if(!space.exists(null, path)) {
            return;
         }

         InputStream input = space.getInputStream(null, path);
         Document doc;

         try {
            doc = Tool.parseXML(input);
         }
         finally {
            space.releaseInputStream(input);
         }

         Element root = doc.getDocumentElement();
         readLists(root, "identity", "key", dashboards);
         readLists(root, "user", "name", userDashboards);
         readLists(root, "deselected", "name", deselected);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   private static void readLists(Element root, String tag, String attr,
                                 Hashtable map)
   {
      NodeList nodes = Tool.getChildNodesByTagName(root, tag);

      for(int i = 0; i < nodes.getLength(); i++) {
         Element elem = (Element) nodes.item(i);
         NodeList dnodes = Tool.getChildNodesByTagName(elem, "dashboard");
         Vector list = new Vector();

         for(int j = 0; j < dnodes.getLength(); j++) {
            list.add(Tool.getValue(dnodes.item(j)));
         }

         map.put(Tool.getAttribute(elem, attr), list);
      }
   }

   private static String getKey(Identity identity) {
      return identity.getType() + ":" + identity.getName();
   }

   private static Vector toVector(String[] names) {
      Vector list = new Vector();

      for(int i = 0; i < names.length; i++) {
         list.add(names[i]);
      }

      return list;
   }

   private static final String FILE = "dashboard-manager.xml";
   private static DashboardManager manager;
   private String path;
   private Hashtable dashboards = new Hashtable(); // type:name -> names
   private Hashtable userDashboards = new Hashtable(); // user -> names
   private Hashtable deselected = new Hashtable(); // user -> names
}
