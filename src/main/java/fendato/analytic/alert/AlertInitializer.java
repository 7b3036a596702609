package fendato.analytic.alert;

import fendato.analytic.web.AnalyticService;
import fendato.analytic.web.alert.AlertWebExt;
import fendato.sree.web.DHTMLService;
import fendato.sree.web.WebExtManager;
import fendato.uql.asset.AbstractAssetEngine;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.ComponentInitializer;
import fendato.util.GroupedThread;

/**
 * Initialize the scorecard manager and register the dhtml service for
 * alert request handling.
 */
public class AlertInitializer implements ComponentInitializer {
   /**
    * Initialize the component.
    */
   public void init() throws Exception {
      // The manager exists before alerts are used, and follows the renamed and removed assets
      // of the server's asset repository that its metrics read.
      ScorecardManager manager = ScorecardManager.getScorecardManager();
      ((AbstractAssetEngine) AssetUtil.getAssetRepository(false)).addAssetChangeListener(manager);

      // initialize the web alert extension
      AlertWebExt ext = new AlertWebExt();
      WebExtManager wmgr = WebExtManager.getWebExtManager();
      wmgr.addExtension(ext);

      // The handler is registered on a low-priority background thread, so init returns first.
      // Requests that arrive before it runs do not find the "Alert" handler.
      new GroupedThread() {
         {
            setPriority(Thread.MIN_PRIORITY);
         }

         public void run() {
            DHTMLService dhtml = DHTMLService.getDHTMLService();
            AnalyticService ana = AnalyticService.getAnalyticService(dhtml.getEngine());

            // The handler is added before the service is registered, so the service never appears
            // without it.
            ana.addHandler("Alert");
            dhtml.addService(ana);
         }
      }.start();
   }
}
