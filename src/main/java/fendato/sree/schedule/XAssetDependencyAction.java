package fendato.sree.schedule;

import fendato.report.composition.optimize.MVManager;

import java.security.Principal;

/**
 * The internal schedule action of the asset dependency check: the
 * materialized view manager reloads its views and their dependent assets,
 * dropping the views whose tables are gone and the assets that no longer
 * exist.
 */
public class XAssetDependencyAction implements ScheduleAction {
   /**
    * Constructor.
    */
   public XAssetDependencyAction() {
   }

   /**
    * Check the asset dependencies.
    */
   @Override
   public void run(Principal owner) throws Throwable {
      MVManager.getMVManager().refresh();
   }

   @Override
   public String toString() {
      return "XAssetDependencyAction";
   }
}
