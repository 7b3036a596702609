package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.BrowseDimensionDataCommand;
import fendato.graph.data.DataSet;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.graph.GraphUtil;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * This event browses the distinct dimension data. The data is sent to the
 * browser in a BrowseDimensionDataCommand.
 */
public class BrowseDimensionDataEvent extends ViewsheetEvent {
   /**
    * No-arg constructor. Used only for serialization.
    */
   public BrowseDimensionDataEvent() {
   }

   /**
    * Create a event for browsing the data of a dimension of some assembly.
    */
   public BrowseDimensionDataEvent(String assembly, VSDimensionRef ref) {
      this();

      put("dim", ref);
      put("assembly", assembly);
   }

   /**
    * Get the name of the Event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Browse dimension data");
   }

   /**
    * Check if this event is undoable.
    */
   @Override
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the base assembly affected by this event.
    */
   @Override
   public String[] getAssemblies() {
      // Reports no base assemblies, since browsing only reads the chart's data.
      return new String[0];
   }

   /**
    * Process the browse event on the server.
    */
   @Override
   public void process(RuntimeViewsheet viewsheet, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = viewsheet.getViewsheet();

      if(vs == null) {
         return;
      }

      // The named assembly must be a chart; any other assembly type fails this cast.
      ChartVSAssembly assembly = (ChartVSAssembly) vs.getAssembly(
         (String) get("assembly"));
      VSDimensionRef ref = (VSDimensionRef) get("dim");

      // Without a dimension nothing is sent back, not even an empty command.
      if(ref == null) {
         return;
      }

      DataSet distinctValues = GraphUtil.getDistinctValues(
         viewsheet.getViewsheetSandbox(), assembly, ref);
      List list = new ArrayList();

      if(distinctValues != null) {
         // Only column 0 is read, one string per row, so values keep the dataset's row order.
         for(int i = 0; i < distinctValues.getRowCount(); i++) {
            Object v = distinctValues.getData(0, i);
            list.add(Tool.getDataString(v));
         }
      }

      // A null dataset still yields a command, holding an empty list.
      command.addCommand(new BrowseDimensionDataCommand(list));
   }
}
