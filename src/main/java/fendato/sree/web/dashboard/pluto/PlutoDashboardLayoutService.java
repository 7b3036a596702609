package fendato.sree.web.dashboard.pluto;

import fendato.sree.SreeEnv;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.sree.web.WebExtManager;
import fendato.sree.web.dashboard.Dashboard;
import fendato.sree.web.dashboard.DashboardLayoutService;
import fendato.sree.web.dashboard.DashboardManager;
import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.sree.web.dashboard.PortletDashboard;
import fendato.uql.util.DefaultIdentity;
import fendato.uql.util.Identity;

import java.io.PrintWriter;
import java.util.Hashtable;

import org.apache.pluto.portalImpl.aggregation.RootFragment;

/**
 * The dashboard layout service of the Pluto dashboards: the dashboards a user
 * made are in the user's dashboard registry, those of a role in the dashboard
 * manager; a dashboard is shown in a frame on the dashboard service's URI.
 */
public class PlutoDashboardLayoutService implements DashboardLayoutService {
   /**
    * Show the dashboard named by the folder id: the principal's own, or the
    * global one if there is no principal. A missing dashboard of a user is
    * made, with one empty page, if the create flag is set.
    */
   public void processRequest(ServiceRequest req, ServiceResponse sres,
                              String principal, String oid, String op,
                              boolean createFlag) throws Exception
   {
      DashboardRegistry registry = DashboardRegistry.getRegistry(principal);
      Dashboard dash = registry.getDashboard(oid);

      if(dash == null && createFlag && principal != null) {
         RootFragment root = new SreeRootFragment(DashboardRegistry.servletConfig);
         root.addChild(new SreePageFragment("default",
            DashboardRegistry.servletConfig, root, null, null));
         dash = new PortletDashboard();
         dash.setServletConfig(DashboardRegistry.servletConfig);
         ((PortletDashboard) dash).setRootFragment(root);
         registry.addDashboard(oid, dash);
         registry.save();

         DashboardManager manager = DashboardManager.getManager();
         manager.addDashboard(new DefaultIdentity(principal, Identity.USER), oid);
         manager.save();
      }

      if(dash == null) {
         HTMLUtil.showError("Dashboard is null, name: " + oid, sres);
         return;
      }

      Hashtable metas = new Hashtable();
      String link = req.getLinkURI();
      metas.put("resourceURI", link + SUtil.getConcat(link));
      metas.put("reportiframe",
         SreeEnv.getProperty("dashboard.uri", "/sree/dashboard") + "/&name=" +
         oid + "&type=" + (principal == null ? "g" : "u") + "&resetdashboard=false");
      metas.put("fontFamily", PortalThemesManager.getManager().getFontFamily());
      sres.setContentType("text/html");
      PrintWriter writer = new PrintWriter(sres.getOutputStream());
      HTMLUtil.copyTemplate("/fendato/sree/web/iframe.html", writer, metas);
      writer.flush();
   }

   /**
    * Whether the user made a dashboard.
    */
   public boolean isUserDashboardDefined(String principal) throws Exception {
      return principal != null &&
         DashboardRegistry.getRegistry(principal).getDashboardNames().length > 0;
   }

   /**
    * Whether a dashboard is given to the role.
    */
   public boolean isRoleDashboardDefined(String role) throws Exception {
      return DashboardManager.getManager().getDashboards(
         new DefaultIdentity(role, Identity.ROLE)).length > 0;
   }

   /**
    * Whether the dashboards are licensed and turned on.
    */
   public boolean isServiceAvailable() {
      return WebExtManager.getWebExtManager().isRegistered("Dashboard") &&
         "true".equals(SreeEnv.getProperty("dashboard.enabled"));
   }
}
