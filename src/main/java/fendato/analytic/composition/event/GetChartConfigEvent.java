/*
 * Answers a chart configuration request by wrapping a newly built ChartConfig in a
 * GetChartConfigCommand and appending it to the caller's command; the event reports no changed
 * assemblies and cannot be undone.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.command.GetChartConfigCommand;
import fendato.report.chart.ChartConfig;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.util.Catalog;

public class GetChartConfigEvent extends AssetEvent {
   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Chart Config");
   }

   /**
    * Check if is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get all the changed assembly names.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   public void process(AssetCommand command) throws Exception {
      ChartConfig config = new ChartConfig();
      ChartConfig.getChartTypes();
      // The reply is added to the command passed in, so the caller collects it along with any
      // other replies.
      GetChartConfigCommand cgcmd = new GetChartConfigCommand(config);
      command.addCommand(cgcmd);
   }
}
