package fendato.uql.viewsheet.graph;

import fendato.uql.viewsheet.VSAggregateRef;
import fendato.uql.viewsheet.graph.aesthetic.StaticColorFrameWrapper;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * VSChartAggregateRef is a measure bound to a viewsheet chart. Each measure
 * may have a chart type of its own, an axis of its own (a separated graph)
 * and a color.
 */
public class VSChartAggregateRef extends VSAggregateRef implements VSChartRef {
   /**
    * Create a measure without a column, summed, of the chart's type.
    */
   public VSChartAggregateRef() {
      super();
   }

   /**
    * Get the chart type set for the measure, 0 to derive it.
    */
   public int getChartType() {
      return chartType;
   }

   /**
    * Set the chart type of the measure.
    */
   public void setChartType(int chartType) {
      this.chartType = chartType;
   }

   /**
    * Get the chart type in use for the measure.
    */
   public int getRTChartType() {
      return rtype;
   }

   /**
    * Set the chart type in use for the measure.
    */
   public void setRTChartType(int rtype) {
      this.rtype = rtype;
   }

   /**
    * Get the axis of the measure.
    */
   public AxisDescriptor getAxisDescriptor() {
      return axisDesc;
   }

   /**
    * Set the axis of the measure.
    */
   public void setAxisDescriptor(AxisDescriptor desc) {
      this.axisDesc = desc;
   }

   /**
    * Get the color of the measure.
    */
   public StaticColorFrameWrapper getColorFrameWrapper() {
      return colorFrame;
   }

   /**
    * Check if the user changed the color of the measure.
    */
   public boolean isColorChanged() {
      return colorFrame.isChanged();
   }

   /**
    * Write the chart types.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" chartType=\"" + chartType + "\" rtype=\"" + rtype + "\"");
   }

   /**
    * Read the chart types.
    */
   @Override
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      String val = Tool.getAttribute(elem, "chartType");
      chartType = val == null ? 0 : Integer.parseInt(val);
      val = Tool.getAttribute(elem, "rtype");
      rtype = val == null ? 0 : Integer.parseInt(val);
   }

   /**
    * Write the axis and the color.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      axisDesc.writeXML(writer);
      writer.print("<colorFrame>");
      colorFrame.writeXML(writer);
      writer.println("</colorFrame>");
   }

   /**
    * Read the axis and the color written by writeContents.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "axisDescriptor");
      axisDesc = new AxisDescriptor();

      if(node != null) {
         axisDesc.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "colorFrame");
      colorFrame = new StaticColorFrameWrapper();

      if(node != null) {
         colorFrame.parseXML(Tool.getFirstChildNode(node));
      }
   }

   /**
    * Clone the measure with copies of its axis and color.
    */
   @Override
   public Object clone() {
      VSChartAggregateRef ref = (VSChartAggregateRef) super.clone();
      ref.axisDesc = (AxisDescriptor) axisDesc.clone();
      ref.colorFrame = (StaticColorFrameWrapper) colorFrame.clone();
      return ref;
   }

   /**
    * Check if another measure has the same design values and settings.
    */
   @Override
   public boolean equalsContent(Object obj) {
      if(!super.equalsContent(obj)) {
         return false;
      }

      VSChartAggregateRef ref = (VSChartAggregateRef) obj;
      return chartType == ref.chartType && axisDesc.equalsContent(ref.axisDesc) &&
         colorFrame.equals(ref.colorFrame);
   }

   private int chartType;
   private int rtype;
   private AxisDescriptor axisDesc = new AxisDescriptor();
   private StaticColorFrameWrapper colorFrame = new StaticColorFrameWrapper();
}
