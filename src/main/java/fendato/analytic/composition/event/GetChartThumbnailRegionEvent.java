/*
 * Looks up the thumbnail and regions for one chart type. The type arrives as a string under
 * "charttype" and is parsed to an int for the ChartConfig lookups, and the reply carries the
 * original string with both results.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.command.GetChartThumbnailRegionCommand;
import fendato.report.chart.ChartConfig;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.internal.Region;
import fendato.util.Catalog;

public class GetChartThumbnailRegionEvent extends AssetEvent {
   /**
    * Default constructor.
    */
   public GetChartThumbnailRegionEvent() {
   }

   /**
    * Constructor.
    */
   public GetChartThumbnailRegionEvent(String charttype) {
      this.put("charttype", charttype);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Chart Thumbnail Region Event");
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
      String chart = (String) get("charttype");
      // A missing or non-numeric "charttype", such as null or "bar", makes parseInt throw
      // NumberFormatException before any command is added.
      int chartType = Integer.parseInt(chart);
      String thumbnail = ChartConfig.getThumbnail(chartType);
      Region[] regions = ChartConfig.getRegions(chartType);
      // The unparsed string is passed on, so "07" is echoed as "07" even though the lookups used
      // 7.
      GetChartThumbnailRegionCommand cmd =
         new GetChartThumbnailRegionCommand(chart, thumbnail, regions);
      command.addCommand(cmd);
   }
}
