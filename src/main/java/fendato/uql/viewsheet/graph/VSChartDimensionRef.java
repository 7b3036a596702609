package fendato.uql.viewsheet.graph;

import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * VSChartDimensionRef is a dimension bound to a viewsheet chart, with the
 * settings of its axis.
 */
public class VSChartDimensionRef extends VSDimensionRef implements VSChartRef {
   /**
    * Create a dimension without a column.
    */
   public VSChartDimensionRef() {
      super();
   }

   /**
    * Create a dimension of a column.
    */
   public VSChartDimensionRef(DataRef ref) {
      super(ref);
   }

   /**
    * Get the settings of the axis of the dimension.
    */
   @Override
   public AxisDescriptor getAxisDescriptor() {
      return axisDesc;
   }

   /**
    * Set the settings of the axis of the dimension.
    */
   public void setAxisDescriptor(AxisDescriptor desc) {
      this.axisDesc = desc;
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      axisDesc.writeXML(writer);
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "axisDescriptor");
      axisDesc = new AxisDescriptor();

      if(node != null) {
         axisDesc.parseXML(node);
      }
   }

   @Override
   public Object clone() {
      VSChartDimensionRef ref = (VSChartDimensionRef) super.clone();
      ref.axisDesc = (AxisDescriptor) axisDesc.clone();
      return ref;
   }

   private AxisDescriptor axisDesc = new AxisDescriptor();
}
