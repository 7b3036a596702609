package fendato.common.dep;

import fendato.analytic.alert.Metric;
import fendato.analytic.alert.ScorecardManager;
import fendato.analytic.alert.Target;
import fendato.util.XMLSerializable;

/**
 * TargetAsset is a target of the scorecards; it depends on its metric.
 */
public class TargetAsset extends XMLAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "TARGET";
   }

   /**
    * Get the dependency on the metric of the target.
    */
   public XAssetDependency[] getDependencies() {
      Target target = ScorecardManager.getScorecardManager().getTarget(getPath());
      Metric metric = target == null ? null : target.getMetric();

      if(metric == null) {
         return new XAssetDependency[0];
      }

      MetricAsset asset = new MetricAsset();
      asset.parseIdentifier(metric.getName(), null);
      return new XAssetDependency[] {new XAssetDependency(asset, this,
         "Target " + getPath() + " measures metric " + metric.getName())};
   }

   protected XMLSerializable getItem() {
      return ScorecardManager.getScorecardManager().getTarget(getPath());
   }

   protected void setItem(XMLSerializable item) {
      ScorecardManager.getScorecardManager().addTarget((Target) item);
   }
}
