/*
 * Serves Pluto's page registry from dashboard data: the root fragment for a request comes from the
 * current dashboard, and id lookups walk that fragment tree. It also caches template root
 * fragments per user and per role. These are loaded from pageregistry.xml in the data space
 * through a Castor mapping, or created empty with a default page. init must run first, because
 * loading needs both the mapping and the servlet config it stores.
 */
package fendato.sree.web.dashboard.pluto;

import fendato.sree.SreeEnv;
import fendato.sree.web.dashboard.Dashboard;
import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.sree.web.dashboard.DashboardUtil;
import fendato.sree.web.dashboard.PortletDashboard;
import fendato.util.DataSpace;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.UnavailableException;

import org.apache.pluto.portalImpl.aggregation.Fragment;
import org.apache.pluto.portalImpl.aggregation.RootFragment;
import org.apache.pluto.portalImpl.om.page.impl.PortalImpl;
import org.apache.pluto.portalImpl.services.pageregistry.PageRegistryService;
import org.apache.pluto.portalImpl.util.Properties;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.InputSource;

public class SreePageRegistryService extends PageRegistryService {
    /**
     * Stores the config and reads the Castor mapping named by mapping.configfile, falling back to
     * the WEB-INF default path.
     */
    public void init(ServletConfig config, Properties props)
    throws Exception {
        this.servletConfig = config;
        this.mapping = loadMapping(servletConfig.getServletContext(),
         props.getString("mapping.configfile", "/WEB-INF/data/xml/pageregistrymapping.xml"));
    }

    private Mapping loadMapping(ServletContext ctx,
                                 String location) throws UnavailableException {
        InputSource mappingIS = new InputSource(ctx.getResourceAsStream(location));
        Mapping mapping = new Mapping();

        try {
            mapping.loadMapping(mappingIS);
        }
        catch(IOException e) {
            // Read and parse failures become UnavailableException naming the mapping location,
            // with the original exception kept as the cause.
            throw (UnavailableException)
                new UnavailableException("Error reading mapping " + location).initCause(e);
        }
        catch(MappingException e) {
            throw (UnavailableException)
                new UnavailableException("Invalid mapping " + location).initCause(e);
        }

        return mapping;
    }

    public RootFragment getRootFragment() {
        RootFragment rootFragment = null;
        Principal user = DashboardUtil.getCurrentUser();
        DashboardRegistry registry = DashboardRegistry.getRegistry();
        String did = DashboardUtil.getCurrentDashboard();
        // The last character of the current dashboard id is its owner type, and the last two
        // characters are dropped to get the plain id. For example, "x_u" gives type u and id x,
        // which is looked up in the current user's registry. Any other type uses the shared
        // registry. The id needs at least two characters, and a current user when the type is u.
        String type = did.charAt(did.length() - 1) + "";
        did = did.substring(0, did.length() - 2);
        Dashboard dashboard = null;

        // find owner of portlet
        if(type.equals("u")) {
            DashboardRegistry reg = DashboardRegistry.getRegistry(user.getName());
            dashboard = reg.getDashboard(did);
        }
        else {
            dashboard = registry.getDashboard(did);
        }

        // Only a dashboard of type portlet yields a root; a missing dashboard or any other type
        // returns null.
        if(dashboard != null && dashboard.getType().equals("portlet")) {
            PortletDashboard portal = (PortletDashboard) dashboard;
            rootFragment = portal.getRootFragment();
        }

        return rootFragment;
    }

    /**
     * Searches each top-level child of the current root depth-first and returns the first match,
     * or null when there is no root or no match.
     */
    public Fragment getFragment(String id) {
        Fragment ret = null;
        RootFragment rootFragment = getRootFragment();

        if(rootFragment == null) {
            return null;
        }

        Collection frags = rootFragment.getChildFragments();

        for(Iterator iter = frags.iterator(); iter.hasNext();) {
            ret = getFragment(id, (Fragment) iter.next());

            if(ret != null) {
               break;
            }
        }

        return ret;
    }

    private Fragment getFragment(String id, Fragment fragment) {
       Fragment ret = null;

       if(fragment.getId().equals(id)) {
          ret = fragment;
       }
       else if(id.startsWith(fragment.getId())) {
          for(Iterator iter = fragment.getChildFragments().iterator();
              iter.hasNext();) {
             ret = getFragment(id, (Fragment) iter.next());

             if(ret != null) {
                break;
             }
          }
       }

       return ret;
    }

    public void addFragment(Fragment fragment) throws Exception {
       // not supported
    }

    /**
     * Get the root fragment of user template.
     */
    RootFragment getUserRootFragment(String user) throws Exception {
        String dir = "portal/" + user;
        return getRootFragment(user, dir, false);
    }

    /**
     * Get the root fragment of role template.
     */
    RootFragment getRoleRootFragment(String role) throws Exception {
        // The ROLE_ prefix gives a role a different directory from a user of the same name, and
        // roles are cached in their own map.
        String dir = "portal/ROLE_" + role;
        return getRootFragment(role, dir, true);
    }

    /**
     * Get the cached root fragment of user/role template, loading it if needed.
     */
    private synchronized RootFragment getRootFragment(String key, String dir, boolean isRole)
                 throws Exception {
       // Synchronized, so two callers cannot both load and store the same key at once. A null
       // result is not cached, so a missing template is looked up again on every call.
       HashMap map = isRole ? roleRoots : userRoots;
       RootFragment rootFragment = (RootFragment) map.get(key);

       if(rootFragment == null) {
          rootFragment = loadRootFragment(dir, isRole);

          if(rootFragment != null) {
             map.put(key, rootFragment);
          }
       }

       return rootFragment;
    }

    /**
     * Load the root fragment of user/role template.
     */
    private RootFragment loadRootFragment(String dir, boolean isRole)
                 throws Exception {
       InputStream input = null;
       DataSpace space = DataSpace.getDataSpace();
       RootFragment root = null;

       if(space != null) {
          // The template directory is created if absent. The result is null when there is no data
          // space or no pageregistry.xml in that directory.
          if(!space.isDirectory(dir)) {
             space.makeDirectories(dir);
          }

          if(space.exists(dir, "pageregistry.xml")) {
             input = space.getInputStream(dir, "pageregistry.xml");
          }
       }

       if(input != null) {
          try {
             PortalImpl portal = (PortalImpl)
                new Unmarshaller(mapping).unmarshal(new InputStreamReader(input));
             // Roots built as SreeRootFragment are told their directory and whether they belong to
             // a role.
             root = portal.build(servletConfig);

             if(root instanceof SreeRootFragment) {
                ((SreeRootFragment) root).setConfigDirectory(dir);
                ((SreeRootFragment) root).setRolePortal(isRole);
             }
          }
          finally {
             // The stream is released in finally, even when unmarshalling or building throws.
             space.releaseInputStream(input);
          }
       }

       return root;
    }

    /**
     * Create root fragment of user/role template.
     */
    synchronized RootFragment createRootFragment(String name, boolean isRole)
                 throws Exception
    {
       // Replaces any cached root under the same name, in the map chosen by isRole, with a new
       // root holding a single page named default. This method and getRootFragment are
       // synchronized on the same service, so their map updates do not interleave.
       RootFragment root = new SreeRootFragment(servletConfig);
       ((SreeRootFragment) root).setRolePortal(isRole);

       if(isRole) {
          ((SreeRootFragment) root).setConfigDirectory("portal/ROLE_" + name);
          roleRoots.put(name, root);
       }
       else {
          ((SreeRootFragment) root).setConfigDirectory("portal/" + name);
          userRoots.put(name, root);
       }

       // add default page to root
       SreePageFragment page = new SreePageFragment(
									"default",servletConfig,root, null, null);
       root.addChild(page);

       return root;
    }

    /**
     * Check if a user/role dashboard is defined.
     */
    boolean isDashboardDefined(String name, boolean isRole) throws Exception
    {
       // A name counts as defined when its root is cached or its pageregistry.xml exists; without
       // a data space, an uncached name is reported as undefined.
       boolean defined = false;
       HashMap map = isRole ? roleRoots : userRoots;

       if(map.containsKey(name)) {
          defined = true;
       }
       else {
          DataSpace space = DataSpace.getDataSpace();

          if(space != null) {
             String dir = null;

             if(isRole) {
                dir = "portal/ROLE_" + name;
             }
             else {
                dir = "portal/" + name;
             }

             defined = space.exists(dir, "pageregistry.xml");
          }
       }

       return defined;
    }

    /**
     * Orders role names by their position in the comma-separated dashboard.role.order setting.
     * Listed roles come first in list order, and unlisted roles sort after them and compare equal
     * to each other. With order admin,staff, admin precedes staff, which precedes any other role.
     */
    private static class RoleComparator implements Comparator {
       public RoleComparator() {
          super();

          indices = new HashMap();
          String[] roles = SreeEnv.getProperty("dashboard.role.order", "").split(",");

          for(int i = 0; i < roles.length; i++) {
             indices.put(roles[i], new Integer(i));
          }
       }

       @SuppressWarnings("unchecked")
       public int compare(Object o1, Object o2) {
          int result = 0;
          Integer idx1 = (Integer) indices.get(o1);
          Integer idx2 = (Integer) indices.get(o2);

          if(idx1 == null && idx2 != null) {
             result = 1;
          }
          else if(idx1 != null && idx2 == null) {
             result = -1;
          }
          else if(idx1 != null && idx2 != null) {
             result = idx1.compareTo(idx2);
          }

          return result;
       }

       private HashMap indices = null;
    }

    private Mapping mapping = null;
    private ServletConfig servletConfig = null;
    /**
     * Caches of template roots keyed by user or role name, filled by getRootFragment and
     * createRootFragment.
     */
    private HashMap userRoots = new HashMap();
    private HashMap roleRoots = new HashMap();
}
