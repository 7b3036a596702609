package fendato.sree.web.dashboard;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.uql.asset.AssetEntry;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletConfig;

import org.apache.pluto.portalImpl.aggregation.Fragment;
import org.apache.pluto.portalImpl.aggregation.PortletFragment;
import org.apache.pluto.portalImpl.aggregation.RootFragment;
import org.apache.pluto.portalImpl.om.page.impl.PortalImpl;
import org.apache.pluto.portalImpl.util.Parameters;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Concrete implementation of the portal dashboard.
 *
 */
public class PortletDashboard implements Dashboard, VersionPortable {
   /**
    * Create a dashboard without a root fragment.
    */
   public PortletDashboard() {
      // Leaves the root fragment null; writeXML needs setRootFragment or parseXML to supply one
      // first, since it reads the root's children without a null check.
      this(null);
   }
   
   /**
    * Create a dashboard from a rootFragment.
    */
   public PortletDashboard(RootFragment portal) {
      this.rootFragment = portal;
   }
   
   /**
    * Set the servlet config.
    */
   public void setServletConfig(ServletConfig config) {
      this.servletConfig = config;
   }
   
   /**
    * Get the dashboard type.
    */
   public String getType() {
      return "portlet";
   }

   /**
    * Check if this dashboard is composable.
    */
   public boolean isComposable() {
      return true;
   }
   
   /**
    * Get the root portal fragment for this dashboard.
    */
   public RootFragment getRootFragment() {
      return rootFragment;
   }
   
   /**
    * Set the root portal fragment for this dashboard.
    */
   public void setRootFragment(RootFragment rootFragment) {
      this.rootFragment = rootFragment;
   }

   /**
    * Write the portal configuration attributes.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<dashboard class=\"" + getClass().getName() +
                   "\" reload=\"" + reload + "\">");

      // The description goes inside CDATA, so markup in it is written as is.
      if(description != null) {
         writer.print("<description><![CDATA[" +
            getDescription().replace("]]>", "]]]]><![CDATA[>") + "]]>");
         writer.print("</description>");
      }

      writer.print("<portal>");

      // write each child fragment
      for(Fragment f :
         (Collection<Fragment>) rootFragment.getChildFragments())
      {
         writeFragment(f, writer);
      }

      writer.print("</portal>");
      writer.print("</dashboard>");
   }
   
   private void writeFragment(Fragment fragment, PrintWriter writer) {
      // Child ids carry the parent id plus one separator character, so the stored name is the id
      // with that prefix removed. For example, parent "root" and child "root_left" give "left".
      String pid = fragment.getParent().getId();
      String name = null;
      
      // A fragment whose parent has no id is written under its full id.
      if(pid == null) {
         name = fragment.getId();
      }
      else {
         name = fragment.getId().substring(pid.length() + 1);
      }
      
      writer.print("<fragment name=\"" + name + "\" class=\"" +
         fragment.getClass().getName() + "\">");

      // write each child fragment
      for(Fragment f : (Collection<Fragment>) fragment.getChildFragments()) {
         writeFragment(f, writer);
      }
      
      // write each property
      Parameters params = fragment.getInitParameters();
      
      if(params != null) {
         for(Iterator iter = params.names(); iter.hasNext();) {
            String pname = (String) iter.next();
            writer.print("<property name=\"" + pname + "\" value=\"" +
               Tool.escape(params.getString(pname)) + "\"/>");
         }
      }

      // if this is a portlet fragment without a fullTitle property,
      // write the fullTitle property from the registered portlet path
      if(fragment instanceof PortletFragment &&
         fragment.getInitParameters().getString("fullTitle") == null)
      {
         String reportId = fragment.getInitParameters().getString("portlet");
         PortletRegistry registry = DashboardFactory.getPortletRegistry();
         String reportType = registry.getReportletType(reportId);
         String path = registry.getReportletPath(reportId);

         // got the path from identifier so convert to new format
         if("VSPortlet".equals(reportType)) {
            AssetEntry entry = AssetEntry.createAssetEntry(path);
            path = entry.getPath();
         }

         writer.print("<property name=\"fullTitle\" value=\"" +
            Tool.escape(path) + "\"/>");
      }

      writer.print("</fragment>");
   }

   /**
    * Create portal configuration attributes from an XMLElement.
    */
   public void parseXML(Element elem) throws Exception {
      DataSpace space = DataSpace.getDataSpace();
      String mname = "pageregistrymapping.xml";
      String mpath = SreeEnv.getPath("$(sree.home)/" + mname);
      InputStream min = null;

      try {
         // copy the default mapping file into the data space if missing
         if(!space.exists(null, mpath)) {
            OutputStream out = null;
            InputStream in = null;

            try {
               in = SreeLog.class.getResourceAsStream(
                  "/fendato/sree/web/dashboard/" + mname);
               out = space.getOutputStream(null, mpath);
               Tool.copyTo(in, out);
            }
            finally {
               // The output stream is released even when the copy fails.
               space.releaseOutputStream(out);

               if(in != null) {
                  in.close();
               }
            }
         }

         min = space.getInputStream(null, mpath);
         Mapping mapping = new Mapping();
         mapping.loadMapping(new InputSource(min));

         // Only the exact value "true" turns reload on; a missing attribute leaves it false.
         reload = "true".equals(Tool.getAttribute(elem, "reload"));

         Element helem = Tool.getChildNodeByTagName(elem, "description");

         if(helem != null) {
            description = Tool.getValue(helem);
         }

         helem = Tool.getChildNodeByTagName(elem, "portal");

         // Unmarshal or build errors are logged, not thrown. The root fragment then keeps its
         // earlier value, which may be null.
         try {
            PortalImpl portal = (PortalImpl)
                  new Unmarshaller(mapping).unmarshal(helem);
            // setServletConfig must be called before parseXML, because the portal is built with
            // the stored config.
            rootFragment = portal.build(servletConfig);
         }
         catch(Throwable t) {
            SreeLog.print(Catalog.getCatalog().getString(
                                         "dashboard.init.error"), SreeLog.ERROR);

            SreeLog.print(t, SreeLog.ERROR);
         }
      }
      finally {
         // Releases the mapping stream on every path, including a failed mapping load.
         space.releaseInputStream(min);
      }
   }

   /**
    * Get the dashboard description.
    */
   public String getDescription() {
      return description;
   }

   /**
    * Set the dashboard description.
    */
   public void setDescription(String description) {
      this.description = description;
   }

   /**
    * Return true if the dashboard is reloaded on selection.
    */
   public boolean isReloadOnSelect() {
      return reload;
   }

   /**
    * Set to true to reload the dashboard each time it is selected.
    */
   public void setReloadOnSelect(boolean reload) {
      this.reload = reload;
   }

   /**
    * Port the root fragment from the given version.
    */
   public void port(String fversion) throws Exception {
      // A root that is not VersionPortable is left unchanged.
      if(rootFragment instanceof VersionPortable) {
         ((VersionPortable) rootFragment).port(fversion);
      }
   }

   private RootFragment rootFragment = null;
   private ServletConfig servletConfig = null;
   private String description = null;
   private boolean reload = false;
}
