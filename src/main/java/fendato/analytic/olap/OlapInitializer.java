/*
 * Sets up OLAP support by registering OLAP connectors and the OLAP web extension, then adding an
 * "Olap" handler to the analytic service and registering that service with the DHTML service.
 */
package fendato.analytic.olap;

import fendato.analytic.web.AnalyticService;
import fendato.analytic.web.olap.OlapWebExt;
import fendato.sree.web.DHTMLService;
import fendato.sree.web.WebExtManager;
import fendato.uql.util.XUtil;
import fendato.util.ComponentInitializer;

/**
 * Initializer for OLAP components.
 */
public class OlapInitializer implements ComponentInitializer {
   /**
    * Run the initializer.
    */
   public void init() throws Exception {
      // register olap connectors
      XUtil.registerOlapConnectors();
      OlapWebExt ext = new OlapWebExt();
      WebExtManager.getWebExtManager().addExtension(ext);
      
      DHTMLService dhts = DHTMLService.getDHTMLService();
      // The analytic service is obtained for the DHTML service's engine, so the DHTML service must
      // be fetched first.
      AnalyticService as =
         AnalyticService.getAnalyticService(dhts.getEngine());
      as.addHandler("Olap");
      dhts.addService(as);
   }

   private static OlapInitializer initializer = null;
}
