package fendato.common.dep;

import fendato.analytic.alert.Metric;
import fendato.analytic.alert.ScorecardManager;
import fendato.util.XMLSerializable;

/**
 * MetricAsset is a metric of the scorecards.
 */
public class MetricAsset extends XMLAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "METRIC";
   }

   /**
    * A metric depends on no other asset here.
    */
   public XAssetDependency[] getDependencies() {
      return new XAssetDependency[0];
   }

   protected XMLSerializable getItem() {
      return ScorecardManager.getScorecardManager().getMetric(getPath());
   }

   protected void setItem(XMLSerializable item) {
      ScorecardManager.getScorecardManager().addMetric((Metric) item);
   }
}
