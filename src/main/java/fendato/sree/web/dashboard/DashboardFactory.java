/*
 * Lazily creates and caches the four dashboard service objects, each chosen by an SreeEnv property
 * naming its implementation class. Every getter is static synchronized, so all four share the
 * class lock and at most one instance per field is built. Failures are logged and null is
 * returned; since the field stays null, the next call tries again.
 */
package fendato.sree.web.dashboard;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

/**
 * Factory class for dash related objects.
 */
public final class DashboardFactory {
   /**
    * Get the dash layout service.
    */
   public static synchronized DashboardLayoutService getDashboardLayoutService() {
      // Built only on first use; a null here after an earlier failure triggers another attempt.
      if(layoutService == null) {
         try {
            // A class that is missing, lacks a public no-argument constructor or does not
            // implement the interface throws, which the catch below handles.
            layoutService = (DashboardLayoutService)  Class.forName(
               SreeEnv.getProperty("fendato.sree.web.dashboard.DashboardLayoutService",
               "fendato.sree.web.dashboard.pluto.PlutoDashboardLayoutService")).newInstance(); 
         }
         catch(Exception e) {
            // Errors are only logged, so callers must expect a null result.
            SreeLog.print(e, SreeLog.ERROR);
         }
      }

      return layoutService;
   }

   /**
    * Get the dash registry.
    */
   public static synchronized DashboardRegistry getDashboardRegistry() {
      if(registry == null) {
         try {
            // the global registry, unless the property names another class
            String cls =
               SreeEnv.getProperty("fendato.sree.web.dashboard.DashboardRegistry");
            registry = cls == null ? DashboardRegistry.getRegistry() :
               (DashboardRegistry) Class.forName(cls).newInstance();
         }
         catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
         }
      }

      return registry;
   }

   /**
    * Get the portlet registry.
    */
   public static synchronized PortletRegistry getPortletRegistry() {
      if(pregistry == null) {
         try {
            pregistry = (PortletRegistry)  Class.forName(
               SreeEnv.getProperty("fendato.sree.web.dashboard.PortletRegistry",
                "fendato.sree.web.dashboard.pluto.PlutoRegistry")).newInstance(); 
         }
         catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
         }
      }

      return pregistry;
   }

   /**
    * Get the dash service.
    */
   public static synchronized DashboardService getDashboardService() {
      if(service == null) {
         try {
            service = (DashboardService)  Class.forName(
               SreeEnv.getProperty("fendato.sree.web.dashboard.DashboardService",
               "fendato.sree.web.dashboard.pluto.PlutoDashboardService")).newInstance();
         }
         catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
         }
      }

      return service;
   }

   /**
    * Private so the class is used only through its static getters.
    */
   private DashboardFactory() {}
   private static DashboardService service = null;
   private static DashboardLayoutService layoutService = null;
   private static DashboardRegistry registry = null;
   private static PortletRegistry pregistry = null;
}
