package fendato.uql.viewsheet.graph;

import fendato.uql.asset.AssetObject;
import fendato.util.ContentObject;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * AxisDescriptor holds the settings of an axis of a viewsheet chart:
 * whether its line and labels are shown and the format of its labels.
 */
public class AxisDescriptor implements AssetObject, ContentObject {
   /**
    * Create an axis with its line and labels shown.
    */
   public AxisDescriptor() {
      super();
   }

   /**
    * Get the format of the labels.
    */
   public TextFormat getAxisLabelTextFormat() {
      return labelFormat;
   }

   /**
    * Set the format of the labels.
    */
   public void setAxisLabelTextFormat(TextFormat format) {
      this.labelFormat = format;
   }

   /**
    * Check if the labels are shown.
    */
   public boolean isLabelVisible() {
      return labelVisible;
   }

   /**
    * Set whether the labels are shown.
    */
   public void setLabelVisible(boolean visible) {
      this.labelVisible = visible;
   }

   /**
    * Check if the line of the axis is shown.
    */
   public boolean isLineVisible() {
      return lineVisible;
   }

   /**
    * Set whether the line of the axis is shown.
    */
   public void setLineVisible(boolean visible) {
      this.lineVisible = visible;
   }

   /**
    * Write the descriptor.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<axisDescriptor ");
      writeAttributes(writer);
      writer.println(">");
      writeContents(writer);
      writer.println("</axisDescriptor>");
   }

   /**
    * Read the descriptor written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      parseAttributes(elem);
      parseContents(elem);
   }

   /**
    * Write the attributes.
    */
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" labelVisible=\"" + labelVisible + "\" lineVisible=\"" + lineVisible +
                   "\"");
   }

   /**
    * Read the attributes written by writeAttributes.
    */
   protected void parseAttributes(Element elem) throws Exception {
      labelVisible = !"false".equals(Tool.getAttribute(elem, "labelVisible"));
      lineVisible = !"false".equals(Tool.getAttribute(elem, "lineVisible"));
   }

   /**
    * Write the contents: the label format.
    */
   protected void writeContents(PrintWriter writer) {
      labelFormat.writeXML(writer);
   }

   /**
    * Read the contents written by writeContents.
    */
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "textFormat");
      labelFormat = new TextFormat();

      if(node != null) {
         labelFormat.parseXML(node);
      }
   }

   /**
    * Clone the descriptor with a copy of its label format.
    */
   @Override
   public Object clone() {
      try {
         AxisDescriptor desc = (AxisDescriptor) super.clone();
         desc.labelFormat = (TextFormat) labelFormat.clone();
         return desc;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Check if another descriptor has the same settings.
    */
   @Override
   public boolean equalsContent(Object obj) {
      if(!(obj instanceof AxisDescriptor)) {
         return false;
      }

      AxisDescriptor desc = (AxisDescriptor) obj;
      return labelVisible == desc.labelVisible && lineVisible == desc.lineVisible &&
         Tool.equals(labelFormat, desc.labelFormat);
   }

   private TextFormat labelFormat = new TextFormat();
   private boolean labelVisible = true;
   private boolean lineVisible = true;
}
