/*
 * Registers a new DashboardWebExt with the shared WebExtManager when initialized; any exception
 * propagates to the caller.
 */
package fendato.sree.web.dashboard;

import fendato.sree.web.WebExtManager;
import fendato.util.ComponentInitializer;

public class DashboardInitializer implements ComponentInitializer {
   /**
    * Registers the dashboard web extension.
    */
   public void init() throws Exception {
      DashboardWebExt ext = new DashboardWebExt();
      WebExtManager.getWebExtManager().addExtension(ext);
   }
}
