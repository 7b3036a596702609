package fendato.common.dep;

import fendato.sree.web.dashboard.Dashboard;
import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.util.XMLSerializable;

/**
 * DashboardAsset is a dashboard of the dashboard registry: a global one if
 * its path ends with "__GLOBAL", else one of its owner.
 */
public class DashboardAsset extends XMLAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "DASHBOARD";
   }

   /**
    * A dashboard depends on no other asset here.
    */
   public XAssetDependency[] getDependencies() {
      return new XAssetDependency[0];
   }

   protected XMLSerializable getItem() {
      return getRegistry().getDashboard(getName());
   }

   protected void setItem(XMLSerializable item) throws Exception {
      DashboardRegistry registry = getRegistry();
      registry.addDashboard(getName(), (Dashboard) item);
      registry.save();
   }

   private boolean isGlobal() {
      return getPath().endsWith(GLOBAL);
   }

   private String getName() {
      return isGlobal() ? getPath().substring(0, getPath().length() - GLOBAL.length()) :
         getPath();
   }

   private DashboardRegistry getRegistry() {
      return isGlobal() || getUser() == null ? DashboardRegistry.getRegistry() :
         DashboardRegistry.getRegistry(getUser());
   }

   private static final String GLOBAL = "__GLOBAL";
}
