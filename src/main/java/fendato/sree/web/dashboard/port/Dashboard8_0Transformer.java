/*
 * Migrates per-role dashboards from an older installation's portal folder into a newer
 * installation, run from the command line with the old and new home paths. main points sree.home
 * at the new home and calls mergeDashboards. That method wraps each role's pageregistry.xml root
 * in a dashboard node and assigns the dashboard to its role through DashboardManager. It then
 * writes all non-default role nodes into a new dashboard-registry.xml, while the _DEFAULT_ role
 * goes to an anonymous user's registry file instead. The presence of the top-level registry file
 * marks the merge as done, so later runs return at once.
 */
package fendato.sree.web.dashboard.port;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.web.dashboard.DashboardManager;
import fendato.uql.util.DefaultIdentity;
import fendato.uql.util.Identity;
import fendato.util.DataSpace;
import fendato.util.Tool;
import fendato.util.XMLTool;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class migrate v8.0 dashboards to v9.0 version.
 */

public class Dashboard8_0Transformer {
   /**
    * Exits with status 1 unless given exactly two paths; after a failed merge it only logs the
    * error and still exits with status 0.
    */
   public static void main(String[] args) {
      if(args.length != 2) {
         System.err.println("Usage: java " + Dashboard8_0Transformer.class.getName() +
            " $(sree.home8_0) $(sree.home9_0)");
         System.exit(1);
      }

      String sreehome8_0 = args[0];
      String sreehome9_0 = args[1];

      try {
         // The new home's properties are loaded and sree.home is set in both environments before
         // merging, so the data space and manager fetched inside mergeDashboards are acquired
         // after this setup.
         SreeEnv.init(sreehome9_0 + File.separator + "sree.properties");
         SreeEnv.setProperty("sree.home", sreehome9_0);
         ReportEnv.setProperty("sree.home", sreehome9_0);

         mergeDashboards(sreehome8_0, sreehome9_0);
      }
      catch(Exception e) {
         SreeLog.print("Merge dashboard failed. Please check your classpath.", SreeLog.ERROR);
         e.printStackTrace();
      }

      System.exit(0);
   }

   static public void mergeDashboards(String sreehome8_0, String sreehome9_0) {
      String oldPath = sreehome8_0 + File.separator + "portal" + File.separator;
      DataSpace space = DataSpace.getDataSpace();
      Vector element = new Vector();
      Document doc;
      InputStream input = null;
      OutputStream output = null;
      DashboardManager manager = DashboardManager.getManager();
      String[] names = space.list(oldPath);
      Element newElement;
      Element child;
      String newPath;
      String dashboardName = "";
      String dashboardRegistry = "dashboard-registry.xml";
      String dashboardPath = sreehome9_0 + File.separator + dashboardRegistry;

      // An existing dashboard-registry.xml in the new home means a merge already ran, and the
      // method returns without touching any file or role.
      if(space.exists(null, dashboardPath)) {
         SreeLog.print("Dashboard has been merged.", SreeLog.INFO);
         return;
      }

      // merge
      try {
         for(int i = 0; i < names.length; i++) {
            String folderName = names[i];
            String path = oldPath + folderName;

            // Only directories named ROLE_ plus a role name are processed: ROLE_Admin gives role
            // Admin and dashboard name Admin_dashboard, while ROLE__DEFAULT_ gives the default
            // role _DEFAULT_.
            if(!space.isDirectory(path) || !(folderName.startsWith("ROLE_"))) {
               continue;
            }

            String role = folderName.substring(5);
            boolean isDefault = "_DEFAULT_".equals(role);
            dashboardName = role + "_dashboard";

            // read each role dashboard from pageregistry.xml
            try {
               String regPath = path + File.separator + "pageregistry.xml";

               // A role folder without pageregistry.xml is skipped; the finally block still runs
               // on this continue.
               if(!space.exists(null, regPath)) {
                  continue;
               }

               input = space.getInputStream(null, regPath);
               doc = Tool.parseXML(input);
            }
            finally {
               space.releaseInputStream(input);
            }

            // The old registry's root element is moved under a new dashboard element carrying the
            // PortletDashboard class, which sits after a name element holding the dashboard name
            // as CDATA, both inside one node element.
            newElement = doc.createElement("dashboard");
            newElement.setAttribute("class", "fendato.sree.web.dashboard.PortletDashboard");
            newElement.appendChild(doc.getDocumentElement());

            child = doc.createElement("name");
            child.appendChild(doc.createCDATASection(dashboardName));

            Element node = doc.createElement("node");
            node.appendChild(child);
            node.appendChild(newElement);

            // Non-default roles keep their node for the final registry and are bound to their
            // dashboard name through the manager, which is saved after each role.
            if(!isDefault) {
               element.add(node);
               manager.setDashboards(new DefaultIdentity(role, Identity.ROLE),
                  new String[] { dashboardName });
               manager.save();
            }

            newPath = sreehome9_0 + File.separator + "portal" +File.separator +
               "anonymous" + File.separator + dashboardRegistry;

            // prepare anonymous user's dashboard xml for integration
            if(!space.exists(null, newPath) && isDefault) {
               try {
                  // A skeleton registry with version 9.5 is written first, then parsed back so the
                  // node can be imported into it and the document written over the same path.
                  output = space.getOutputStream(null, newPath);
                  PrintWriter writer =
                     new PrintWriter(new OutputStreamWriter(output, "UTF8"));
                  writer.println("<?xml version=\"1.0\"?>");
                  writer.println("<dashboardRegistry>");
                  writer.println("<Version>9.5</Version>");
                  writer.print("</dashboardRegistry>");
                  writer.flush();
               }
               finally {
                  space.releaseOutputStream(output);
               }

               try {
                  input = space.getInputStream(null, newPath);
                  doc = Tool.parseXML(input);
                  Element root = doc.getDocumentElement();
                  // importNode copies the node into this document, because a DOM node cannot be
                  // appended to a document other than the one that owns it.
                  Element newNode = (Element)doc.importNode(node, true);

                  root.appendChild(newNode);

                  output = space.getOutputStream(null, newPath);
                  XMLTool.write(doc, output);
               }
               finally {
                  space.releaseInputStream(input);
                  space.releaseOutputStream(output);
               }
            }
            else {
               SreeLog.print("Dashboard has been merged.", SreeLog.INFO);
            }
         }

         try {
            // The top-level registry is created only after the loop, even when no role qualified,
            // which leaves a skeleton holding just the version.
            output = space.getOutputStream(null, dashboardPath);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF8"));
            writer.println("<?xml version=\"1.0\"?>");
            writer.println("<dashboardRegistry>");
            writer.println("<Version>9.5</Version>");
            writer.println("</dashboardRegistry>");
            writer.flush();
         }
         finally {
            space.releaseOutputStream(output);
         }

         // add role dashboards to the new dashboard-registry.xml
         input = space.getInputStream(null, dashboardPath);
         doc = Tool.parseXML(input);
         Element root = doc.getDocumentElement();

         // Each collected node belongs to its role's own parsed document, so it is imported before
         // being appended to the new root.
         for(int i = 0; i < element.size(); i++) {
            Element oldElem = (Element) element.get(i);
            Element newElem = (Element) doc.importNode(oldElem, true);
            root.appendChild(newElem);
         }

         output = space.getOutputStream(null, dashboardPath);
         XMLTool.write(doc, output);
      }
      catch(Exception e) {
         // Any failure in the loop or in writing the registry is logged and ends the merge; files
         // and role assignments already saved stay in place.
         SreeLog.print("Merge dashboard failed! Please check your enviroment.", SreeLog.ERROR);
         e.printStackTrace();
         return;
      }
      finally {
         space.releaseInputStream(input);
         space.releaseOutputStream(output);
      }
   }
}
