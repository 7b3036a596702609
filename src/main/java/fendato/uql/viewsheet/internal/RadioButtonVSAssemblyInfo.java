package fendato.uql.viewsheet.internal;

import fendato.report.ReportLog;
import fendato.report.StyleConstants;
import fendato.report.TableDataPath;
import fendato.report.internal.table.TableFormat;
import fendato.uql.util.XUtil;
import fendato.uql.viewsheet.DynamicValue;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * This stores everything about a radio button that varies between appearings.
 *
 */
public class RadioButtonVSAssemblyInfo extends ListInputVSAssemblyInfo
   implements CompoundVSAssemblyInfo, CompositeVSAssemblyInfo {
   /**
    * Constructor.
    */
   public RadioButtonVSAssemblyInfo() {
      // New assemblies start at this size until a caller resizes them.
      setSize(new Dimension(2, 2));
   }

   /**
    * Create a duplicate of this assembly info
    */
   @Override
   public Object clone(boolean dup) {
      // Logs any failure and returns null, so callers must handle a null copy.
      try {
         RadioButtonVSAssemblyInfo info = (RadioButtonVSAssemblyInfo) super.clone(dup);

         // Only when dup is false does the copy get its own title value here. With dup true, it
         // keeps whatever super.clone left in place.
         if(!dup && titleValue != null) {
            info.titleValue = (DynamicValue) titleValue.clone();
         }

         return info;
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Get title text.
    */
   public String getTitle() {
      // The runtime value is formatted with the title path format, or with no format if none is
      // set. An empty result becomes null, so writeContents then skips the title element.
      Object val = titleValue.getRuntimeValue(true);
      VSFormat vfmt = getFormatInfo().getFormat(TITLEPATH);
      String title = XUtil.format(vfmt == null ? null :
         TableFormat.getFormat(vfmt.getFormat(), vfmt.getFormatExtent()), val);
      return title == null || title.length() == 0 ? null : title;
   }

   /**
    * Get the title.
    */
   public String getTitleValue() {
      return titleValue.getDValue();
   }

   /**
    * Set the title.
    */
   public void setTitleValue(String val) {
      this.titleValue.setDValue(val);
   }

   /**
    * Get if title is visible.
    */
   public boolean isTitleVisible() {
      return titleVisible;
   }

   /**
    * Set if title is visible.
    */
   public void setTitleVisible(boolean titleVisible) {
      this.titleVisible = titleVisible;
   }

   /**
    * Get currently selected objects.
    */
   public Object getSelectedObject() {
      return selectedObject;
   }

   /**
    * Set the currently selected objects.
    *
    * @return 2 if changed, 0 otherwise.
    */
   public int setSelectedObject(Object selectedobject) {
      // Selection is not checked against the list values here; only setValues runs validate.
      if(Tool.equals(selectedobject, this.selectedObject)) {
         return 0;
      }

      this.selectedObject = selectedobject;
      return 2;
   }

   /**
    * Get the viewdynamic values.
    */
   @Override
   public List getViewDynamicValues(boolean onMeta) {
      List values = super.getViewDynamicValues(onMeta);
      // This appends to the list that super returns, so the title is resolved along with the
      // inherited view values.
      values.add(titleValue);
      return values;
   }

   /**
    * Set the list values, see getValues() for more comments.
    */
   @Override
   public void setValues(Object[] values) {
      super.setValues(values);
      // Make sure the selected object is still present, otherwise reset to
      // the first value.
      validate();
   }

   /**
    * Make sure the selected object is valid.
    */
   private void validate() {
      // If there are no values, the selection becomes null. If the selection is missing, the first
      // value is selected. A selection found anywhere in the list is kept.
      Object[] vals = getValues();
      boolean found = false;

      for(int i = 0; i < vals.length; i++) {
         if(Tool.equals(selectedObject, vals[i])) {
            found = true;
            break;
         }
      }

      if(!found) {
         selectedObject = vals.length > 0 ? vals[0] : null;
      }
   }

   /**
    * Rename the assemblies this info depends on, including the title value.
    */
   @Override
   public void renameDepended(String oname, String nname, Viewsheet vs) {
      super.renameDepended(oname, nname, vs);
      VSUtil.renameDynamicValueDepended(oname, nname, titleValue, vs);
   }

   /**
    * A meaningful string representation of this object for debugging.
    */
   @Override
   public String toString() {
      return super.toString() + "[" + titleValue + ", " +  titleVisible + "]";
   }

   /**
    * Write extra attributes of this assembly.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" titleVisible=\"" + titleVisible + "\"");
   }

   /**
    * Parse extra attributes of this assembly.
    */
   @Override
   protected void parseAttributes(Element root) {
      super.parseAttributes(root);
      // A missing attribute parses as false, even though a new instance defaults to true.
      titleVisible = "true".equals(Tool.getAttribute(root, "titleVisible"));
   }

   /**
    * Write extra contents of this assembly.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // The formatted runtime title is written for output only. parseContents reads back just
      // titleValue and selectedObject.
      String title = getTitle();
      if(title != null) {
         writer.print("<title>");
         writer.print("<![CDATA[" + title + "]]>");
         writer.println("</title>");
      }

      if(titleValue.getDValue() != null) {
         writer.print("<titleValue>");
         writer.print("<![CDATA[" + titleValue.getDValue() + "]]>");
         writer.println("</titleValue>");
      }

      // This is always written, even when null, in the data type's string form so that
      // parseContents can convert it back with the same type.
      writer.print("<selectedObject>");
      writer.print("<![CDATA[" +
         Tool.getDataString(selectedObject, getDataType()) + "]]>");
      writer.print("</selectedObject>");
   }

   /**
    * Parse extra contents of this assembly.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      Element tnode = Tool.getChildNodeByTagName(elem, "titleValue");

      if(tnode != null) {
         titleValue.setDValue(Tool.getValue(tnode));
      }

      tnode = Tool.getChildNodeByTagName(elem, "selectedObject");

      if(tnode != null) {
         selectedObject = Tool.getData(getDataType(), Tool.getValue(tnode));
      }
   }

   /**
    * Copy the view info from an object of the same type.
    */
   @Override
   protected boolean copyViewInfo(VSAssemblyInfo info) {
      boolean updated = super.copyViewInfo(info);
      // This throws ClassCastException if info is another assembly type.
      RadioButtonVSAssemblyInfo vinfo = (RadioButtonVSAssemblyInfo) info;

      if(!Tool.equals(titleValue, vinfo.titleValue)) {
         // This takes the other info's DynamicValue object itself, so both infos then share it.
         titleValue = vinfo.titleValue;
         updated = true;
      }

      if(titleVisible != vinfo.titleVisible) {
         titleVisible = vinfo.titleVisible;
         updated = true;
      }

      return updated;
   }

   /**
    * Copy the output data info from an object of the same type.
    */
   @Override
   protected boolean copyOutputDataInfo(VSAssemblyInfo info) {
      boolean updated = super.copyOutputDataInfo(info);
      RadioButtonVSAssemblyInfo vinfo = (RadioButtonVSAssemblyInfo) info;

      if(!Tool.equals(selectedObject, vinfo.selectedObject)) {
         // The selection is treated as output data, not view info, so it is copied here rather
         // than in copyViewInfo.
         selectedObject = vinfo.selectedObject;
         updated = true;
      }

      return updated;
   }

   /**
    * Set this assembly info to the default format.
    */
   @Override
   protected void setDefaultFormat(boolean auto) {
      // Both the title and body formats are replaced outright; auto is not read here.
      VSFormat vfmt = new VSFormat();
      vfmt.setBorders(new Insets(0, 0, 0, 0));
      vfmt.setFont(new Font(DEFAULT_FONT, Font.BOLD, 11));
      getFormatInfo().setFormat(TITLEPATH, vfmt);

      TableDataPath bodypath = new TableDataPath(-1, TableDataPath.DETAIL);
      vfmt = new VSFormat();
      vfmt.setFont(new Font(DEFAULT_FONT, Font.PLAIN, 10));
      vfmt.setAlignment(StyleConstants.H_CENTER);
      getFormatInfo().setFormat(bodypath, vfmt);
   }

   /**
    * The default design title is "RadioButton", visible unless changed.
    */
   private DynamicValue titleValue = new DynamicValue("RadioButton"); // title value
   private boolean titleVisible = true;
   private Object selectedObject; // selected object
}
