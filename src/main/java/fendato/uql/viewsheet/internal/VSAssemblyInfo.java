package fendato.uql.viewsheet.internal;

import fendato.report.Hyperlink;
import fendato.report.StyleConstants;
import fendato.report.TableDataPath;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AssetObject;
import fendato.uql.viewsheet.DynamicValue;
import fendato.uql.viewsheet.FormatInfo;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * VSAssemblyInfo holds the properties of a viewsheet assembly: its name,
 * its size in grid cells and whether it is enabled. A property given as a
 * dynamic value may be a variable or a script; the lists of dynamic values
 * tell the runtime which to evaluate. A subclass adds its properties to the
 * XML, to the lists and to the clone. The formats of the parts of the
 * assembly are kept in its format info, the format of the whole assembly
 * under OBJECTPATH and the format of its title under TITLEPATH.
 */
public abstract class VSAssemblyInfo implements AssetObject {
   /**
    * The data path of the whole assembly in its format info.
    */
   public static final TableDataPath OBJECTPATH =
      new TableDataPath(-1, TableDataPath.OBJECT);
   /**
    * The data path of the title of an assembly in its format info.
    */
   public static final TableDataPath TITLEPATH =
      new TableDataPath(-1, TableDataPath.HEADER);
   /**
    * The name of the font of the default formats.
    */
   public static final String DEFAULT_FONT = "Dialog";

   /**
    * Create an assembly info, one cell large and enabled.
    */
   protected VSAssemblyInfo() {
      super();
   }

   /**
    * Get the name of the assembly.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the name of the assembly.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the size of the assembly in grid cells.
    */
   public Dimension getSize() {
      return size;
   }

   /**
    * Set the size of the assembly in grid cells.
    */
   public void setSize(Dimension size) {
      this.size = size;
   }

   /**
    * Get the position of the assembly in grid cells.
    */
   public Point getPosition() {
      return position;
   }

   /**
    * Set the position in pixels the client shows the assembly at (a tip
    * view at the point of its tip), null to show it at its position.
    */
   public void setPixelPosition(Point pixelPosition) {
      this.pixelPosition = pixelPosition;
   }

   /**
    * Set the position of the assembly in grid cells.
    */
   public void setPosition(Point position) {
      this.position = position;
   }

   /**
    * Get the viewsheet the assembly is in, or null.
    */
   public Viewsheet getViewsheet() {
      return vs;
   }

   /**
    * Set the viewsheet the assembly is in.
    */
   public void setViewsheet(Viewsheet vs) {
      this.vs = vs;
   }

   /**
    * Get the formats of the parts of the assembly.
    */
   public FormatInfo getFormatInfo() {
      return formatInfo;
   }

   /**
    * Set the formats of the parts of the assembly.
    */
   public void setFormatInfo(FormatInfo formatInfo) {
      this.formatInfo = formatInfo == null ? new FormatInfo() : formatInfo;
   }

   /**
    * Get the format of the whole assembly, or null.
    */
   public VSFormat getFormat() {
      return formatInfo.getFormat(OBJECTPATH);
   }

   /**
    * Set the format of the whole assembly.
    */
   public void setFormat(VSFormat fmt) {
      formatInfo.setFormat(OBJECTPATH, fmt);
   }

   /**
    * Give a new assembly its default formats.
    */
   public void initDefaultFormat() {
      setDefaultFormat(false);
   }

   /**
    * Set the default format of the whole assembly: a plain font.
    * @param removeOld true to drop the formats set before.
    */
   protected void setDefaultFormat(boolean removeOld) {
      if(removeOld) {
         formatInfo = new FormatInfo();
      }

      VSFormat fmt = new VSFormat();
      fmt.setFont(new Font(DEFAULT_FONT, Font.PLAIN, 10));
      setFormat(fmt);
   }

   /**
    * Set the default formats of an assembly with a title.
    * @param removeOld true to drop the formats set before.
    * @param title true to give the title a bold font.
    * @param border true to draw a thin border around the assembly.
    */
   protected void setDefaultFormat(boolean removeOld, boolean title, boolean border) {
      setDefaultFormat(removeOld);

      if(title) {
         VSFormat fmt = new VSFormat();
         fmt.setFont(new Font(DEFAULT_FONT, Font.BOLD, 10));
         formatInfo.setFormat(TITLEPATH, fmt);
      }

      if(border) {
         int line = StyleConstants.THIN_LINE;
         getFormat().setBorders(new Insets(line, line, line, line));
      }
   }

   /**
    * Rename the assemblies this info refers to.
    * @param oname the old name of an assembly.
    * @param nname the new name.
    * @param vs the viewsheet.
    */
   public void renameDepended(String oname, String nname, Viewsheet vs) {
      String dvalue = enabledValue.getDValue();

      if(dvalue != null && dvalue.equals("$(" + oname + ")")) {
         enabledValue.setDValue("$(" + nname + ")");
      }
   }

   /**
    * Check if the assembly is shown.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Set whether the assembly is shown.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Check if the assembly is enabled: the runtime value of the enabled
    * property, true unless it is false.
    */
   public boolean isEnabled() {
      Object val = enabledValue.getRuntimeValue(true);
      return !(Boolean.FALSE.equals(val) || "false".equals(val));
   }

   /**
    * Set the properties to those of another info of the same kind.
    * @return the hints of what changed: 1 the view, 2 the output data, 4
    * the input data (VSAssembly.*_CHANGED).
    */
   public int copyInfo(VSAssemblyInfo info) {
      int hint = 0;

      if(copyViewInfo(info)) {
         hint |= VSAssembly.VIEW_CHANGED;
      }

      if(copyOutputDataInfo(info)) {
         hint |= VSAssembly.OUTPUT_DATA_CHANGED;
      }

      if(copyInputDataInfo(info)) {
         hint |= VSAssembly.INPUT_DATA_CHANGED;
      }

      return hint;
   }

   /**
    * Get the dynamic value of the enabled property.
    */
   public DynamicValue getEnabledDynamicValue() {
      return enabledValue;
   }

   /**
    * Get all the dynamic values of the assembly.
    */
   public List getDynamicValues() {
      List list = new ArrayList();
      list.add(enabledValue);
      return list;
   }

   /**
    * Get the dynamic values that change the view (true) or the input data
    * (false) of the assembly.
    */
   public List getViewDynamicValues(boolean view) {
      return new ArrayList();
   }

   /**
    * Get the dynamic values the assembly gives out to other assemblies.
    */
   public List getOutputDynamicValues() {
      return new ArrayList();
   }

   /**
    * Update the runtime state of the assembly from the columns of its data.
    * @param vs the viewsheet.
    * @param cols the columns of the data.
    */
   public void update(Viewsheet vs, ColumnSelection cols) throws Exception {
   }

   /**
    * Copy the view properties of another info of the same kind.
    * @return true if a property changed.
    */
   protected boolean copyViewInfo(VSAssemblyInfo info) {
      boolean changed = false;

      if(!Tool.equals(size, info.size)) {
         size = info.size;
         changed = true;
      }

      if(!Tool.equals(position, info.position)) {
         position = info.position;
         changed = true;
      }

      if(visible != info.visible) {
         visible = info.visible;
         changed = true;
      }

      if(primary != info.primary) {
         primary = info.primary;
         changed = true;
      }

      if(!Tool.equals(formatInfo, info.formatInfo)) {
         formatInfo = info.formatInfo;
         changed = true;
      }

      return changed;
   }

   /**
    * Copy the input data properties of another info of the same kind.
    * @return true if a property changed.
    */
   protected boolean copyInputDataInfo(VSAssemblyInfo info) {
      return false;
   }

   /**
    * Copy the output data properties of another info of the same kind.
    * @return true if a property changed.
    */
   protected boolean copyOutputDataInfo(VSAssemblyInfo info) {
      if(Tool.equals(enabledValue, info.enabledValue)) {
         return false;
      }

      enabledValue = (DynamicValue) info.enabledValue.clone();
      return true;
   }

   /**
    * Write the info.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<assemblyInfo class=\"" + getClass().getName() + "\"");
      writeAttributes(writer);
      writer.println(">");
      writeContents(writer);
      writer.println("</assemblyInfo>");
   }

   /**
    * Read the info written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      parseAttributes(elem);
      parseContents(elem);
   }

   /**
    * Get the absolute name of the assembly described: its name, as the
    * assembly is named in its viewsheet.
    */
   public String getAbsoluteName2() {
      return getName();
   }

   /**
    * Check if the assembly is primary: shown and run when the viewsheet
    * opens, not only when another assembly brings it in.
    */
   public boolean isPrimary() {
      return primary;
   }

   /**
    * Set if the assembly is primary.
    */
   public void setPrimary(boolean primary) {
      this.primary = primary;
   }

   /**
    * Write the attributes: the name and the size.
    */
   protected void writeAttributes(PrintWriter writer) {
      if(name != null) {
         writer.print(" name=\"" + Tool.escape(name) + "\"");
      }

      if(size != null) {
         writer.print(" width=\"" + size.width + "\" height=\"" + size.height + "\"");
      }

      writer.print(" visible=\"" + visible + "\" primary=\"" + primary + "\"");

      if(position != null) {
         writer.print(" x=\"" + position.x + "\" y=\"" + position.y + "\"");
      }

      if(pixelPosition != null) {
         writer.print(" pixelX=\"" + pixelPosition.x + "\" pixelY=\"" +
            pixelPosition.y + "\"");
      }
   }

   /**
    * Read the attributes written by writeAttributes.
    */
   protected void parseAttributes(Element elem) {
      name = Tool.getAttribute(elem, "name");
      String width = Tool.getAttribute(elem, "width");

      if(width != null) {
         size = new Dimension(Integer.parseInt(width),
                              Integer.parseInt(Tool.getAttribute(elem, "height")));
      }

      visible = !"false".equals(Tool.getAttribute(elem, "visible"));
      primary = "true".equals(Tool.getAttribute(elem, "primary"));
      String x = Tool.getAttribute(elem, "x");

      if(x != null) {
         position = new Point(Integer.parseInt(x), Integer.parseInt(Tool.getAttribute(elem, "y")));
      }
   }

   /**
    * Write the contents: the enabled value.
    */
   protected void writeContents(PrintWriter writer) {
      if(enabledValue.getDValue() != null) {
         writer.println("<enabled><![CDATA[" + enabledValue.getDValue() + "]]></enabled>");
      }

      formatInfo.writeXML(writer);
   }

   /**
    * Read the contents written by writeContents.
    */
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "enabled");

      if(node != null) {
         enabledValue.setDValue(Tool.getValue(node));
      }

      node = Tool.getChildNodeByTagName(elem, "formatInfo");
      formatInfo = new FormatInfo();

      if(node != null) {
         formatInfo.parseXML(node);
      }
   }

   /**
    * Clone the info.
    * @param shallow true to share the property objects with the clone,
    * false to copy them.
    */
   public Object clone(boolean shallow) {
      try {
         VSAssemblyInfo info = (VSAssemblyInfo) super.clone();

         if(!shallow) {
            info.size = size == null ? null : (Dimension) size.clone();
            info.enabledValue = (DynamicValue) enabledValue.clone();
            info.position = position == null ? null : (Point) position.clone();
            info.formatInfo = (FormatInfo) formatInfo.clone();
         }

         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the hyperlink of the assembly, null if it has none.
    */
   public Hyperlink getHyperlink() {
      return hyperlink;
   }

   /**
    * Set the hyperlink of the assembly.
    */
   public void setHyperlink(Hyperlink link) {
      this.hyperlink = link;
   }

   /**
    * Clone the info with copies of its properties.
    */
   @Override
   public Object clone() {
      return clone(false);
   }

   /**
    * Get the string form of the info.
    */
   public String toString() {
      return getClass().getName() + "[" + name + "]";
   }

   private String name;
   private Hyperlink hyperlink;
   private Dimension size = new Dimension(1, 1);
   private Point position = new Point(0, 0);
   private Point pixelPosition;
   private boolean visible = true;
   private boolean primary;
   private FormatInfo formatInfo = new FormatInfo();
   /**
    * The viewsheet of the assembly, set by the assembly; not written.
    */
   protected transient Viewsheet vs;
   private DynamicValue enabledValue = new DynamicValue("true", "boolean");
}
