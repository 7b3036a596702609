/*
 * Holds a combo box's margin and current selection on top of the list input state it inherits, and
 * keeps that selection among the allowed values whenever the values are replaced. Both fields are
 * written to and read back from XML by writeContents and parseContents, which share the same tags
 * and the data type used to format the selection. Cloning copies the margin on a deep clone, and
 * the two copy methods move the margin as view info and the selection as output data, each
 * reporting whether anything changed.
 */
package fendato.uql.viewsheet.internal;

import fendato.report.ReportLog;
import fendato.uql.viewsheet.VSFormat;
import fendato.util.Tool;

import java.awt.Font;
import java.awt.Insets;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * ComboBoxVSAssemblyInfo contains info of a combobox.
 *
 */
public class ComboBoxVSAssemblyInfo extends ListInputVSAssemblyInfo
   implements FloatableVSAssemblyInfo
{
   /**
    * Get margin.
    */
   public Insets getMargin() {
      return margin;
   }

   /**
    * Set margin.
    */
   public void setMargin(Insets margin) {
      this.margin = margin;
   }

   /**
    * Get default selection.
    */
   public Object getSelectedObject() {
      return selectedObject;
   }

   /**
    * Set all possible values.
    */
   @Override
   public void setValues(Object[] values) {
      super.setValues(values);
      // Re-checks the selection right after the values change, so a selection missing from the new
      // values does not survive.
      validate();
   }

   /**
    * Validate selected object.
    */
   private void validate() {
      Object[] values = getValues();
      // Assumes the selection is stale until a match is found by Tool.equals; for example, with
      // values {"a","b"} and selection "c" it becomes "a", and with no values it becomes null.
      boolean outdated = true;

      for(int i = 0; i < values.length; i++) {
         if(Tool.equals(selectedObject, values[i])) {
            outdated = false;
            break;
         }
      }

      if(outdated) {
         // select the 1st one.
         selectedObject = values.length > 0 ? values[0] : null;
      }
   }

   /**
    * Set default selection.
    */
   public int setSelectedObject(Object selectedObject) {
      // Returns 0 when the value is unchanged and 0x02 when it was replaced; the new value is not
      // checked against the allowed values here.
      if(Tool.equals(selectedObject, this.selectedObject)) {
         return 0;
      }

      this.selectedObject = selectedObject;
      return 0x02;
   }

   /**
    * Write the contents of this input.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // A null margin writes no margin tag, so parsing leaves whatever margin the object already
      // held.
      if(margin != null) {
         writer.print("<margin");
         writer.print(" left=\"" + margin.left + "\"");
         writer.print(" right=\"" + margin.right + "\"");
         writer.print(" top=\"" + margin.top + "\"");
         writer.print(" bottom=\"" + margin.bottom + "\"");
         writer.println(" />");
      }

      // The selection is formatted with the assembly's data type, and parseContents reads it back
      // with the same type.
      writer.print("<selectedObject>");
      writer.print(
         "<![CDATA[" + Tool.getDataString(selectedObject, getDataType()) +
         "]]>");
      writer.print("</selectedObject>");
   }

   /**
    * Parse the contents of this input.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      Element melem = Tool.getChildNodeByTagName(elem, "margin");

      if(melem != null) {
         // A missing or non-numeric attribute makes parseInt throw, which propagates out of this
         // method.
         int left = Integer.parseInt(Tool.getAttribute(melem, "left"));
         int right = Integer.parseInt(Tool.getAttribute(melem, "right"));
         int top = Integer.parseInt(Tool.getAttribute(melem, "top"));
         int bottom = Integer.parseInt(Tool.getAttribute(melem, "bottom"));
         // Insets takes top, left, bottom, right, an order that differs from the attribute order
         // written.
         margin = new Insets(top, left, bottom, right);
      }

      Element selectedObjectElem = Tool.
         getChildNodeByTagName(elem, "selectedObject");
      selectedObject = Tool.getData(getDataType(),
         Tool.getValue(selectedObjectElem));
   }

   /**
    * Get the string representation of this obj.
    * @return the string representation of this obj.
    */
   @Override
   public String toString() {
      return super.toString() + "[" + margin + "]";
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone(boolean shallow) {
      try {
         ComboBoxVSAssemblyInfo info =
            (ComboBoxVSAssemblyInfo) super.clone(shallow);
         // set the cloneable variables

         if(!shallow && margin != null) {
            info.margin = (Insets) margin.clone();
         }

         return info;
      }
      catch(Exception ex) {
         // Any failure is logged and null is returned, so callers must handle a null clone.
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Copy the visualization information properties.
    */
   @Override
   protected boolean copyViewInfo(VSAssemblyInfo info) {
      boolean changed = super.copyViewInfo(info);
      // The cast requires the source to be a ComboBoxVSAssemblyInfo.
      ComboBoxVSAssemblyInfo ninfo = (ComboBoxVSAssemblyInfo) info;

      if(!Tool.equals(margin, ninfo.margin)) {
         // The reference is assigned, so both infos then share one Insets object.
         margin = ninfo.margin;
         changed = true;
      }

      return changed;
   }

   /**
    * Copy output data info.
    */
   @Override
   protected boolean copyOutputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyOutputDataInfo(info);
      ComboBoxVSAssemblyInfo ninfo = (ComboBoxVSAssemblyInfo) info;

      if(!Tool.equals(selectedObject, ninfo.selectedObject)) {
         selectedObject = ninfo.selectedObject;
         changed = true;
      }

      return changed;
   }

   /**
    * Set default format.
    */
   @Override
   protected void setDefaultFormat(boolean table) {
      // Replaces any existing format with a plain 9 point default font.
      VSFormat format = new VSFormat();
      format.setFont(new Font(DEFAULT_FONT, Font.PLAIN, 9));
      setFormat(format);
   }

   private Insets margin = new Insets(0, 0, 0, 0); // zero gap
   private Object selectedObject; // default selection
}
