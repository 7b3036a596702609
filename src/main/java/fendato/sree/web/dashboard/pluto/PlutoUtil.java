/*
 * Reads report attributes from Pluto portlet entities and copies dashboard fragment trees. Most
 * getters take the first value of a named preference on the entity. For path, width, height and
 * the size stamp, they fall back to the definition's init parameter of the same name; owner and
 * version have no fallback. The two isMaximized methods read window state from the requested
 * portal URL. copyFragment rebuilds a fragment tree with the Sree fragment classes and names each
 * node through createId, based on how many like siblings the copy already holds.
 */
package fendato.sree.web.dashboard.pluto;

import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.uql.asset.AssetEntry;
import fendato.util.Catalog;

import java.util.Iterator;

import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;

import org.apache.pluto.om.common.Parameter;
import org.apache.pluto.om.common.Preference;
import org.apache.pluto.om.entity.PortletEntity;
import org.apache.pluto.om.portlet.PortletDefinition;
import org.apache.pluto.om.window.PortletWindow;
import org.apache.pluto.portalImpl.aggregation.AbstractFragmentContainer;
import org.apache.pluto.portalImpl.aggregation.ColumnFragment;
import org.apache.pluto.portalImpl.aggregation.Fragment;
import org.apache.pluto.portalImpl.aggregation.PageFragment;
import org.apache.pluto.portalImpl.aggregation.PortletFragment;
import org.apache.pluto.portalImpl.aggregation.RootFragment;
import org.apache.pluto.portalImpl.aggregation.RowFragment;
import org.apache.pluto.portalImpl.core.PortalControlParameter;
import org.apache.pluto.portalImpl.core.PortalEnvironment;
import org.apache.pluto.portalImpl.core.PortalURL;
import org.apache.pluto.portalImpl.om.page.impl.FragmentImpl;
import org.apache.pluto.portalImpl.om.page.impl.PropertyImpl;

public final class PlutoUtil {
   private PlutoUtil() {
      super();
   }
   
   /**
    * For viewsheets, the stored path is parsed as an asset entry and shown as the entry's path.
    * When the entry has a user, the path is prefixed with the localized "My Reports" and a slash.
    * Any parse failure leaves the raw path, and replet names are returned unchanged.
    */
   public static String getReportName(PortletEntity portlet) {
      PortletDefinition def = portlet.getPortletDefinition();
      String name = getReportPath(portlet);

      // if a viewsheet, show a more readable name
      if(name != null && def.getClassName().equals(
         "fendato.sree.web.portlet.VSPortlet")) 
      {
         try {
            AssetEntry entry = AssetEntry.createAssetEntry(name);
            // Example: an entry with path "Sales/Q1" and no user gives "Sales/Q1"; with a user it
            // gives the localized "My Reports" text, then "/Sales/Q1".
            String prefix = entry.getUser() == null ?
               "" : Catalog.getCatalog().getString("My Reports") + "/";
            name = prefix + entry.getPath();
         }
         catch(Exception e) {
         }
      }

      return name;
   }
   
   /**
    * The entity preference wins over the definition's init parameter. A preference with no values
    * counts as missing, so the init parameter is used.
    */
   public static String getReportPath(PortletEntity portlet) {
      String val = null;
      PortletDefinition def = portlet.getPortletDefinition();
      Preference prop = portlet.getPreferenceSet().get(
         "fendato.sree.web.portlet.REPORT_NAME");

      if(prop != null) {
         Iterator it = prop.getValues();

         if(it.hasNext()) {
            val = (String) it.next();
         }
      }
      
      if(val == null) {
         Parameter param = def.getInitParameterSet().get(
            "fendato.sree.web.portlet.REPORT_NAME");

         if(param != null) {
            val = param.getValue();
         }
      }
      
      return val;
   }
   
   /**
    * Returns null when no owner preference exists or it has no values. There is no definition
    * fallback, so a reportlet registered without a user has a null owner.
    */
   public static String getReportUser(PortletEntity portlet) {
      String val = null;
      Preference prop = portlet.getPreferenceSet().get(
         "fendato.sree.web.portlet.REPORT_OWNER");

      if(prop != null) {
         Iterator it = prop.getValues();

         if(it.hasNext()) {
            val = (String) it.next();
         }
      }

      return val;
   }

   /**
    * Like the owner, the version has no definition fallback and is null when none was given at
    * registration.
    */
   public static String getReportVersion(PortletEntity portlet) {
      String val = null;
      Preference prop = portlet.getPreferenceSet().get(
         "fendato.sree.web.portlet.REPORT_VERSION");

      if(prop != null) {
         Iterator it = prop.getValues();

         if(it.hasNext()) {
            val = (String) it.next();
         }
      }

      return val;
   }

   /**
    * Anything other than the viewsheet class reports "RepletPortlet", the same mapping
    * PlutoRegistry uses when it picks a class from a type.
    */
   public static String getReportType(PortletEntity portlet) {
      PortletDefinition def = portlet.getPortletDefinition();
      return def.getClassName().equals(
         "fendato.sree.web.portlet.VSPortlet") ? "VSPortlet" : "RepletPortlet";
   }

   /**
    * Returns the width as a string or null; PlutoRegistry parses it as an int.
    */
   public static String getReportWidth(PortletEntity portlet) {
      String val = null;
      PortletDefinition def = portlet.getPortletDefinition();
      Preference prop = portlet.getPreferenceSet().get(
         "fendato.sree.web.portlet.REPORT_WIDTH");

      if(prop != null) {
         Iterator it = prop.getValues();

         if(it.hasNext()) {
            val = (String) it.next();
         }
      }

      if(val == null) {
         Parameter param = def.getInitParameterSet().get(
            "fendato.sree.web.portlet.REPORT_WIDTH");

         if(param != null) {
            val = param.getValue();
         }
      }

      return val;
   }

   public static String getReportHeight(PortletEntity portlet) {
      String val = null;
      PortletDefinition def = portlet.getPortletDefinition();
      Preference prop = portlet.getPreferenceSet().get(
         "fendato.sree.web.portlet.REPORT_HEIGHT");

      if(prop != null) {
         Iterator it = prop.getValues();

         if(it.hasNext()) {
            val = (String) it.next();
         }
      }
      
      if(val == null) {
         Parameter param = def.getInitParameterSet().get(
            "fendato.sree.web.portlet.REPORT_HEIGHT");

         if(param != null) {
            val = param.getValue();
         }
      }

      return val;
   }

   /**
    * Returns the millisecond time stamp as a string; the definition's init parameter can supply
    * one when the entity has none.
    */
   public static String getReportSizeModified(PortletEntity portlet) {
      String val = null;
      PortletDefinition def = portlet.getPortletDefinition();
      Preference prop = portlet.getPreferenceSet().get(
         "fendato.sree.web.portlet.REPORT_SIZE_MOD");

      if(prop != null) {
         Iterator it = prop.getValues();

         if(it.hasNext()) {
            val = (String) it.next();
         }
      }
      
      if(val == null) {
         Parameter param = def.getInitParameterSet().get(
            "fendato.sree.web.portlet.REPORT_SIZE_MOD");

         if(param != null) {
            val = param.getValue();
         }
      }

      return val;
   }

   /**
    * Reads the state of this fragment's window from the portal URL of the current request. The
    * request must carry the PortalEnvironment attribute, or env is null.
    */
   public static boolean isMaximized(PortletFragment pfragment,
                                     HttpServletRequest request) 
   {
      PortletWindow window = pfragment.getPortletWindow();
      PortalEnvironment env = (PortalEnvironment) 
         request.getAttribute("org.apache.pluto.portalImpl.core.PortalEnvironment");
      PortalURL currentURL = env.getRequestedPortalURL();
      PortalControlParameter pcp = 
         new PortalControlParameter(currentURL);
      WindowState state = pcp.getState(window);

      return WindowState.MAXIMIZED.equals(state);
   }

   /**
    * Returns true as soon as any portlet fragment below parent, at any depth, is maximized.
    * Fragments that are neither portlets nor containers are ignored.
    */
   public static boolean isMaximized(AbstractFragmentContainer parent,
                                     HttpServletRequest request) 
   {
      Iterator iter = parent.getChildFragments().iterator();

      while(iter.hasNext()) {
         Fragment fragment = (Fragment) iter.next();

         if(fragment instanceof PortletFragment) {
            if(isMaximized((PortletFragment) fragment, request)) {
               return true;
            }
         }
         else if(fragment instanceof AbstractFragmentContainer) {
            if(isMaximized((AbstractFragmentContainer) fragment, request)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Makes a deep copy: each node is recreated with the matching Sree fragment class under the
    * copied parent, then its children are copied recursively with the new node as their parent. A
    * root gets no id, and a page always gets "default".
    */
   public static Fragment copyFragment(Fragment fragment, Fragment parent) 
      throws Exception 
   {
      Fragment frag = null;

      if(fragment instanceof RootFragment) {
         frag = new SreeRootFragment(DashboardRegistry.servletConfig);
      }
      else if(fragment instanceof PageFragment) {
         frag = new SreePageFragment(createId(fragment, parent), 
            DashboardRegistry.servletConfig, parent, null, null);
      }
      else if(fragment instanceof RowFragment) {
         frag = new SreeRowFragment(createId(fragment, parent), 
            DashboardRegistry.servletConfig, parent, null, null);
      }
      else if(fragment instanceof ColumnFragment) {
         frag = new SreeColumnFragment(createId(fragment, parent), 
            DashboardRegistry.servletConfig, parent, null, null);
      }
      else if(fragment instanceof PortletFragment) {
         // copy frag init params to frag properties
         FragmentImpl frag2 = new FragmentImpl();
         // Each init parameter of the source, such as the "portlet" entry when present, becomes a
         // named property on a fresh FragmentImpl handed to the new portlet fragment.
         Iterator iter = fragment.getInitParameters().names();

         while(iter.hasNext()) {
            String name = (String) iter.next();
            PropertyImpl prop = new PropertyImpl();
            prop.setName(name);
            prop.setValue(fragment.getInitParameters().getString(name));
            frag2.getProperties().add(prop);
         }

         frag = new SreePortletFragment(
            createId(fragment, parent), DashboardRegistry.servletConfig,
            parent, frag2, null);
      }

      // Children are copied after their parent node exists, and each is added only after its own
      // id is chosen, so createId counts only the siblings copied before it.
      Iterator iter = fragment.getChildFragments().iterator();

      while(iter.hasNext()) {
         Fragment next = (Fragment) iter.next();
         frag.addChild(copyFragment(next, frag));
      }

      return frag;
   }

   /**
    * Builds an id from a type prefix and one more than the number of parent's children whose class
    * is the source fragment's class or a subclass of it. Example: copying a row into a parent that
    * already holds two children of that class gives count 1 + 2 = 3, so the id is "row_3".
    */
   private static String createId(Fragment fragment, Fragment parent) {
      if(fragment instanceof PageFragment) {
         return "default";
      }

      StringBuffer sb = new StringBuffer();
      Class clazz = fragment.getClass();

      if(fragment instanceof RowFragment) {
         sb.append("row_");
      }
      else if(fragment instanceof ColumnFragment) {
         sb.append("col_");
      }
      else if(fragment instanceof PortletFragment) {
         sb.append("portlet_");
      }

      // A fragment type not listed above gets no prefix, so its id is the number alone.
      int count = 1;

      // determine the number of fragments of same type in parent
      for(Object item : parent.getChildFragments()) {
         if(clazz.isAssignableFrom(item.getClass())) {
            count++;
         }
      }

      sb.append(count);

      return sb.toString();
   }
}
