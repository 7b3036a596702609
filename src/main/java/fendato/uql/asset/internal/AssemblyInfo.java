package fendato.uql.asset.internal;

import fendato.uql.asset.AssetObject;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Point;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * AssemblyInfo holds the properties of a worksheet assembly: its name, its
 * place and size in the grid, whether it is shown. A subclass adds its
 * properties as attributes and contents of the XML element.
 */
public class AssemblyInfo implements AssetObject {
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
    * Get the absolute name of the assembly, the name that tells it apart
    * from the assemblies of the sheets it is embedded in; for an assembly
    * of a worksheet, its name.
    */
   public String getAbsoluteName() {
      return getName();
   }

   /**
    * Get the position in the grid.
    */
   public Point getPosition() {
      return pos;
   }

   /**
    * Set the position in the grid.
    */
   public void setPosition(Point pos) {
      this.pos = pos;
   }

   /**
    * Get the size in grid cells.
    */
   public Dimension getSize() {
      return size;
   }

   /**
    * Set the size in grid cells.
    */
   public void setSize(Dimension size) {
      this.size = size;
   }

   /**
    * Check if the assembly is shown.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Set if the assembly is shown.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Write the info: an assemblyInfo element naming its class.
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
    * Write the attributes of the XML element.
    */
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" name=\"" + Tool.escape(name) + "\" x=\"" + pos.x + "\" y=\"" + pos.y +
         "\" width=\"" + size.width + "\" height=\"" + size.height + "\" visible=\"" +
         visible + "\"");
   }

   /**
    * Read the attributes of the XML element.
    */
   protected void parseAttributes(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      pos = new Point(getInt(elem, "x", 0), getInt(elem, "y", 0));
      size = new Dimension(getInt(elem, "width", 1), getInt(elem, "height", 1));
      visible = !"false".equals(Tool.getAttribute(elem, "visible"));
   }

   /**
    * Write the contents of the XML element.
    */
   protected void writeContents(PrintWriter writer) {
   }

   /**
    * Read the contents of the XML element.
    */
   protected void parseContents(Element elem) throws Exception {
   }

   /**
    * Read an integer attribute.
    */
   protected static int getInt(Element elem, String attr, int def) {
      String val = Tool.getAttribute(elem, attr);
      return val == null ? def : Integer.parseInt(val);
   }

   /**
    * Clone the info with copies of its position and size.
    */
   @Override
   public Object clone() {
      try {
         AssemblyInfo info = (AssemblyInfo) super.clone();
         info.pos = new Point(pos);
         info.size = new Dimension(size);
         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the name of the assembly.
    */
   @Override
   public String toString() {
      return name;
   }

   private String name;
   private Point pos = new Point(0, 0);
   private Dimension size = new Dimension(1, 1);
   private boolean visible = true;
}
