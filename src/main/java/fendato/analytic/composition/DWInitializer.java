/*
 * Sets up the analytic composition component at runtime. It turns on asset support and registers
 * the data worksheet web extension on the calling thread. It then starts a low-priority background
 * thread that registers the "Asset" and "Viewsheet" handlers on the analytic service and adds that
 * service to the DHTML service. Outside design time, the same thread also loads the resource
 * caches of four viewsheet components. init returns without waiting for the thread, so the service
 * registration finishes asynchronously.
 */
package fendato.analytic.composition;

import fendato.analytic.web.AnalyticService;
import fendato.analytic.web.composition.DataWorksheetWebExt;
import fendato.report.ReportEnv;
import fendato.report.design.viewsheet.cylinder.VSCylinder;
import fendato.report.design.viewsheet.gauge.VSGauge;
import fendato.report.design.viewsheet.slidingscale.VSSlidingScale;
import fendato.report.design.viewsheet.thermometer.VSThermometer;
import fendato.sree.web.DHTMLService;
import fendato.sree.web.WebExtManager;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.ComponentInitializer;
import fendato.util.GroupedThread;

public class DWInitializer implements ComponentInitializer {
   /**
    * Initialize the component in runtime mode.
    */
   public void init() throws Exception {
      AssetUtil.setAssetEnabled(true);
      DataWorksheetWebExt ext = new DataWorksheetWebExt();
      WebExtManager.getWebExtManager().addExtension(ext);

      (new GroupedThread() {
         {
            // Runs in an instance initializer, so the priority is set before start() is called.
            setPriority(Thread.MIN_PRIORITY);
         }

         @Override
         public void run() {
            DHTMLService dhtmlService = DHTMLService.getDHTMLService();
            AnalyticService analyticService =
               AnalyticService.getAnalyticService(dhtmlService.getEngine());
            // Both handlers are added before the service is handed to the DHTML service.
            analyticService.addHandler("Asset");
            analyticService.addHandler("Viewsheet");
            dhtmlService.addService(analyticService);

            // The returned caches are discarded; each call is made only so the cache is created.
            if(!ReportEnv.isDesignTime()) {
               // make sure the resource caches are initialized
               VSGauge.getResourceCache();
               VSCylinder.getResourceCache();
               VSThermometer.getResourceCache();
               VSSlidingScale.getResourceCache();
            }
         }
      }).start();
   }
}
