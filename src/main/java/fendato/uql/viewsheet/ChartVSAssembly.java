package fendato.uql.viewsheet;

import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssemblyRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.viewsheet.graph.ChartDescriptor;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * ChartVSAssembly is a chart of a viewsheet, over the data of a worksheet
 * table. Brushing points of the chart selects the same data in the other
 * assemblies of the table.
 */
public class ChartVSAssembly extends DataVSAssembly {
   /**
    * Create a chart, to be read from XML.
    */
   public ChartVSAssembly() {
      super();
   }

   /**
    * Create a chart in a viewsheet.
    */
   public ChartVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the chart info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new ChartVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 102;
   }

   /**
    * Get the binding of the chart.
    */
   public VSChartInfo getVSChartInfo() {
      return getChartInfo().getVSChartInfo();
   }

   /**
    * Set the binding of the chart.
    */
   public void setVSChartInfo(VSChartInfo cinfo) {
      getChartInfo().setVSChartInfo(cinfo);
   }

   /**
    * Get the display settings of the chart.
    */
   public ChartDescriptor getChartDescriptor() {
      return getChartInfo().getChartDescriptor();
   }

   /**
    * Get the points brushed, or null.
    */
   public VSSelection getBrushSelection() {
      return getChartInfo().getBrushSelection();
   }

   /**
    * Brush points of the chart; null to clear the brush.
    * @return the hints of what changed.
    */
   public int setBrushSelection(VSSelection brush) {
      return getChartInfo().setBrushSelection(brush) ? OUTPUT_DATA_CHANGED : NONE_CHANGED;
   }

   /**
    * Get the points zoomed to, or null.
    */
   public VSSelection getZoomSelection() {
      return getChartInfo().getZoomSelection();
   }

   /**
    * Zoom to points of the chart; null to show all.
    * @return the hints of what changed.
    */
   public int setZoomSelection(VSSelection zoom) {
      return getChartInfo().setZoomSelection(zoom) ? INPUT_DATA_CHANGED : NONE_CHANGED;
   }

   /**
    * The chart depends on the worksheet table of its data.
    */
   @Override
   public AssemblyRef[] getDependedWSAssemblies() {
      String table = getTableName();
      Worksheet ws = getWorksheet();
      Assembly assembly = ws == null || table == null ? null : ws.getAssembly(table);

      if(assembly instanceof TableAssembly) {
         return new AssemblyRef[] {new AssemblyRef(2, assembly.getAssemblyEntry())};
      }

      return new AssemblyRef[0];
   }

   private ChartVSAssemblyInfo getChartInfo() {
      return (ChartVSAssemblyInfo) getInfo();
   }
}
