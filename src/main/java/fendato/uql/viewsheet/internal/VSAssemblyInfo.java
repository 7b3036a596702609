package fendato.uql.viewsheet.internal;

import fendato.uql.ColumnSelection;
import fendato.uql.asset.AssetObject;
import fendato.uql.viewsheet.DynamicValue;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * VSAssemblyInfo holds the properties of a viewsheet assembly: its name,
 * its size in grid cells and whether it is enabled. A property given as a
 * dynamic value may be a variable or a script; the lists of dynamic values
 * tell the runtime which to evaluate. A subclass adds its properties to the
 * XML, to the lists and to the clone.
 */
public abstract class VSAssemblyInfo implements AssetObject {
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
      if(Tool.equals(size, info.size)) {
         return false;
      }

      size = info.size;
      return true;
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

      enabledValue = info.enabledValue;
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
    * Write the attributes: the name and the size.
    */
   protected void writeAttributes(PrintWriter writer) {
      if(name != null) {
         writer.print(" name=\"" + Tool.escape(name) + "\"");
      }

      if(size != null) {
         writer.print(" width=\"" + size.width + "\" height=\"" + size.height + "\"");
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
   }

   /**
    * Write the contents: the enabled value.
    */
   protected void writeContents(PrintWriter writer) {
      if(enabledValue.getDValue() != null) {
         writer.println("<enabled><![CDATA[" + enabledValue.getDValue() + "]]></enabled>");
      }
   }

   /**
    * Read the contents written by writeContents.
    */
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "enabled");

      if(node != null) {
         enabledValue.setDValue(Tool.getValue(node));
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
         }

         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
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
   private Dimension size = new Dimension(1, 1);
   private DynamicValue enabledValue = new DynamicValue("true", "boolean");
}
