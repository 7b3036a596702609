package fendato.uql.asset;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ValueRangeInfo holds the boundaries a numeric range column groups the
 * values of a column by, in ascending order.
 */
public class ValueRangeInfo implements AssetObject {
   /**
    * Create an info with no boundaries.
    */
   public ValueRangeInfo() {
      super();
   }

   /**
    * Get the boundaries.
    */
   public double[] getValues() {
      return values;
   }

   /**
    * Set the boundaries, in ascending order.
    */
   public void setValues(double[] values) {
      this.values = values == null ? new double[0] : values;
   }

   /**
    * Write the boundaries.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<valueRangeInfo>");

      for(int i = 0; i < values.length; i++) {
         writer.println("<value>" + values[i] + "</value>");
      }

      writer.println("</valueRangeInfo>");
   }

   /**
    * Read the boundaries written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, "value");
      values = new double[list.getLength()];

      for(int i = 0; i < values.length; i++) {
         values[i] = Double.parseDouble(Tool.getValue((Element) list.item(i)));
      }
   }

   @Override
   public Object clone() {
      try {
         ValueRangeInfo info = (ValueRangeInfo) super.clone();
         info.values = values.clone();
         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private double[] values = new double[0];
}
