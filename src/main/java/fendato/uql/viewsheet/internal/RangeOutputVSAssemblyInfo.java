package fendato.uql.viewsheet.internal;

import fendato.uql.schema.XSchema;
import fendato.uql.viewsheet.DynamicValue;
import fendato.util.Tool;

import java.awt.Insets;
import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * RangeOutputVSAssemblyInfo is the info of an output that shows its value
 * within a range (a gauge, a thermometer, a cylinder, a sliding scale),
 * drawn by a face chosen by id, with a margin around the drawing.
 */
public abstract class RangeOutputVSAssemblyInfo extends OutputVSAssemblyInfo
   implements FloatableVSAssemblyInfo
{
   /**
    * Get the id of the face drawing the output.
    */
   public int getFace() {
      return face;
   }

   /**
    * Set the id of the face drawing the output.
    */
   public void setFace(int face) {
      this.face = face;
   }

   /**
    * Get the margin around the drawing.
    */
   @Override
   public Insets getMargin() {
      return margin;
   }

   /**
    * Set the margin around the drawing.
    */
   @Override
   public void setMargin(Insets margin) {
      this.margin = margin;
   }

   /**
    * Get the low end of the range (the runtime value of its design value).
    */
   public Object getMin() {
      return minValue.getRuntimeValue(true);
   }

   /**
    * Set the design value of the low end of the range.
    */
   public void setMinValue(String min) {
      minValue.setDValue(min);
   }

   /**
    * Get the high end of the range (the runtime value of its design value).
    */
   public Object getMax() {
      return maxValue.getRuntimeValue(true);
   }

   /**
    * Set the design value of the high end of the range.
    */
   public void setMaxValue(String max) {
      maxValue.setDValue(max);
   }

   /**
    * Get the dynamic values of the view: those of the base and the range.
    */
   @Override
   public List getViewDynamicValues(boolean view) {
      List list = super.getViewDynamicValues(view);
      list.add(minValue);
      list.add(maxValue);
      return list;
   }

   /**
    * Write the face.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" face=\"" + face + "\"");
   }

   /**
    * Read the face.
    */
   @Override
   protected void parseAttributes(Element elem) {
      super.parseAttributes(elem);
      String val = Tool.getAttribute(elem, "face");

      if(val != null) {
         face = Integer.parseInt(val);
      }
   }

   /**
    * Write the range and the margin.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      writer.println("<min><![CDATA[" + minValue.getDValue() + "]]></min>");
      writer.println("<max><![CDATA[" + maxValue.getDValue() + "]]></max>");
      writer.println("<margin top=\"" + margin.top + "\" left=\"" + margin.left +
                     "\" bottom=\"" + margin.bottom + "\" right=\"" + margin.right + "\"/>");
   }

   /**
    * Read the range and the margin.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "min");
      minValue.setDValue(node == null ? "0" : Tool.getValue(node));
      node = Tool.getChildNodeByTagName(elem, "max");
      maxValue.setDValue(node == null ? "100" : Tool.getValue(node));
      node = Tool.getChildNodeByTagName(elem, "margin");

      if(node != null) {
         margin = new Insets(Integer.parseInt(Tool.getAttribute(node, "top")),
                             Integer.parseInt(Tool.getAttribute(node, "left")),
                             Integer.parseInt(Tool.getAttribute(node, "bottom")),
                             Integer.parseInt(Tool.getAttribute(node, "right")));
      }
   }

   /**
    * Copy the face, the range and the margin.
    */
   @Override
   protected boolean copyViewInfo(VSAssemblyInfo info) {
      boolean changed = super.copyViewInfo(info);
      RangeOutputVSAssemblyInfo info2 = (RangeOutputVSAssemblyInfo) info;

      if(face != info2.face || !Tool.equals(margin, info2.margin) ||
         !Tool.equals(minValue, info2.minValue) || !Tool.equals(maxValue, info2.maxValue))
      {
         face = info2.face;
         margin = info2.margin;
         minValue = (DynamicValue) info2.minValue.clone();
         maxValue = (DynamicValue) info2.maxValue.clone();
         changed = true;
      }

      return changed;
   }

   /**
    * Clone the info with copies of the range and the margin.
    */
   @Override
   public Object clone(boolean shallow) {
      RangeOutputVSAssemblyInfo info = (RangeOutputVSAssemblyInfo) super.clone(shallow);

      if(info != null && !shallow) {
         info.minValue = (DynamicValue) minValue.clone();
         info.maxValue = (DynamicValue) maxValue.clone();
         info.margin = (Insets) margin.clone();
      }

      return info;
   }

   private int face;
   private Insets margin = new Insets(0, 0, 0, 0);
   private DynamicValue minValue = new DynamicValue("0", XSchema.DOUBLE);
   private DynamicValue maxValue = new DynamicValue("100", XSchema.DOUBLE);
}
