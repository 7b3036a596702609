/*
 * Checks that once the alert component is started, a scorecard metric follows its worksheet when
 * the worksheet is renamed, and that the analytic service comes to support the alert operation.
 * The test points every home setting at a temporary directory, stores an empty worksheet, starts
 * the initializer, registers a metric on that worksheet, renames it, then polls the service.
 */
package fendato.analytic.alert;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.web.AnalyticService;
import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.web.DHTMLService;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.KeyRing;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlertInitializerTest {
   /**
    * Once the alert component has started, a metric follows its worksheet when the worksheet is
    * renamed in the server's asset repository.
    */
   @Test
   void metricFollowsRenamedWorksheet(@TempDir Path home) throws Exception {
      // These are set before the repository is fetched and the initializer runs, so both see the
      // temporary home.
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());

      XPrincipal admin = new XPrincipal("admin");
      // The two entries differ only in name, so the rename below moves the sheet from one to the
      // other.
      AssetEntry oentry = new AssetEntry(AssetRepository.USER_SCOPE, 2, "sales", "admin");
      AssetEntry nentry = new AssetEntry(AssetRepository.USER_SCOPE, 2, "revenue", "admin");
      AssetRepository rep = AssetUtil.getAssetRepository(false);
      rep.setSheet(oentry, new Worksheet(), admin, false);

      new AlertInitializer().init();
      Metric metric = new Metric();
      metric.setName("sales");
      metric.setAsset(oentry.toIdentifier());
      ScorecardManager.getScorecardManager().addMetric(metric);

      rep.changeSheet(oentry, nentry, admin, false);
      assertEquals(nentry.toIdentifier(), metric.getAsset());

      // the alert requests are served once the initializer's thread has registered them
      AnalyticService service =
         AnalyticService.getAnalyticService(DHTMLService.getDHTMLService().getEngine());

      // Waits at most about ten seconds (100 tries of 100 ms), stopping early once the operation
      // appears.
      for(int i = 0; i < 100 && !service.supportsOperation("alert"); i++) {
         Thread.sleep(100);
      }

      // Fails only if the wait ran out without the operation appearing.
      assertTrue(service.supportsOperation("alert"));
   }
}
