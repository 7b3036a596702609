/*
 * Builds the interactive area of a chart assembly from its graph pair and sends it with the
 * chart's content and legend sizes. The same sizes are written back into the chart descriptor as
 * preferred sizes. A missing or cancelled pair ends the event silently, while an empty pair still
 * sends a command with a null chart area. Message and cancellation exceptions propagate to the
 * caller; other exceptions are logged unless the pair was cancelled. The size helpers both measure
 * the real-size graph of the pair.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.SetChartAreaCommand;
import fendato.graph.guide.legend.VLegends;
import fendato.graph.region.ChartArea;
import fendato.graph.region.GraphBounds;
import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.BinaryEvent;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.composition.graph.VGraphPair;
import fendato.report.composition.graph.VSDataSet;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.ChartDescriptor;
import fendato.uql.viewsheet.graph.LegendsDescriptor;
import fendato.util.CancelledException;
import fendato.util.Catalog;
import fendato.util.MessageException;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

/**
 * This event represents an get chart area action.
 *
 */
public class GetChartAreaEvent extends ViewsheetEvent implements BinaryEvent {
   /**
    * Default constructor.
    */
   public GetChartAreaEvent() {
   }

   /**
    * Constructor.
    * @param name the assembly name.
    */
   public GetChartAreaEvent(String name) {
      this();
      put("name", name);
   }

   /**
    * Get the name of this event.
    * @return the name.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Get Chart Area");
   }

   /**
    * Check if this event is undoable.
    * @return undoable, always false.
    */
   @Override
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the name of the assemblies the event contains.
    * @return the assemblies.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event.
    * @param rvs the specified runtime viewsheet.
    * @param command the command container.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      ViewsheetSandbox box = rvs.getViewsheetSandbox();
      String name = (String) get("name");
      VSAssembly assembly = (VSAssembly) vs.getAssembly(name);

      if(assembly == null) {
         return;
      }

      VGraphPair pair = null;

      try {
         box.getAssetQuerySandbox();
         Object data = box.getData(name, false, true);
         // The data is cast to VSDataSet, so the warning check below sees its table rather than
         // the data set itself.
         TableLens table = (data == null) ? null : ((VSDataSet) data).getTable();

         pair = box.getVGraphPair(name);
         // A chart area is built only for a pair that exists, is not empty and is not cancelled.
         ChartArea chart = (pair == null || pair.isEmpty() || pair.isCancelled()) ? null :
            new ChartArea(pair, getLinkURI());

         // Past this point the pair is never null, so the user message below can be read safely;
         // an empty pair continues with a null chart area.
         if(chart == null && (pair == null || pair.isCancelled())) {
            return;
         }

         SetChartAreaCommand cmd = new SetChartAreaCommand();
         cmd.setVSAssemblyInfo(assembly.getVSAssemblyInfo());
         cmd.setChartArea(chart);
         command.addCommand(cmd);

         // add the user message of the graph
         String error = pair.getUserMessage();

         if(error != null) {
            command.addCommand(new MessageCommand(error, MessageCommand.INFO));
         }

         // The sizes are set on cmd after it was added to the container, and only when a chart
         // area exists.
         if(chart != null) {
            // set preferred size
            updatePreferedSize(pair, (ChartVSAssembly) assembly);
            cmd.setContentSize(getContentSize(pair));
            cmd.setLegendsSize(getLegendsSize(pair));
         }

         // check empty table
         if((rvs.isPreview() || rvs.isViewer()) && table instanceof TableLens) {
            VSEventUtil.addWarningTextCommand(table, rvs, command);
         }
      }
      catch(Exception ex) {
         // These two exception types are passed up unchanged; any other failure is swallowed after
         // logging.
         if((ex instanceof MessageException) || (ex instanceof CancelledException)) {
            throw ex;
         }

         // Failures of a cancelled pair are not logged.
         if(pair == null || !pair.isCancelled()) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }
   }

   /**
    * Update current prefered size.
    * @param pair the chart graph pair.
    * @param assembly the specified assembly.
    */
   private void updatePreferedSize(VGraphPair pair, ChartVSAssembly assembly) {
      // Stores the content size as the chart's preferred size. The legend's preferred size is
      // replaced only when one was already set and the legends are not minimized.
      if(assembly == null) {
         return;
      }

      ChartDescriptor desc = assembly.getChartDescriptor();

      if(desc == null) {
         return;
      }

      desc.setPreferredSize(getContentSize(pair));

      LegendsDescriptor lbox = desc.getLegendsDescriptor();

      if(lbox == null || lbox.getPreferredSize() == null || lbox.isMinimized()) {
         return;
      }

      Dimension lsize = getLegendsSize(pair);

      if(lsize != null) {
         lbox.setPreferredSize(lsize);
      }
   }

   /**
    * Get the content size of the specified graph.
    */
   private Dimension getContentSize(VGraphPair pair) {
      // Sizes are truncated to whole pixels, so a content width of 300.7 becomes 300.
      if(pair == null) {
         return null;
      }

      GraphBounds bounds = new GraphBounds(pair.getRealSizeVGraph());
      Rectangle2D contentBounds = bounds.getContentBounds();
      Dimension contentSize = new Dimension(
         (int) contentBounds.getWidth(), (int) contentBounds.getHeight());

      return contentSize;
   }

   /**
    * Get the legends size of the specified graph.
    */
   private Dimension getLegendsSize(VGraphPair pair) {
      if(pair == null) {
         return null;
      }

      // Returns null when the graph has no legends, which leaves an existing legend preferred size
      // unchanged.
      VLegends legends = pair.getRealSizeVGraph().getVLegends();

      if(legends == null) {
         return null;
      }

      Rectangle2D legendsBounds = legends.getBounds();
      return new Dimension(
         (int) legendsBounds.getWidth(), (int) legendsBounds.getHeight());
   }
}
