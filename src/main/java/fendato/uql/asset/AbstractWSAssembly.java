package fendato.uql.asset;

import fendato.uql.asset.internal.WSAssemblyInfo;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Point;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * AbstractWSAssembly is the base of the worksheet assemblies: its info
 * holds the name, place, size and visibility; the worksheet it belongs to
 * is set when it is added or read.
 */
public abstract class AbstractWSAssembly implements WSAssembly {
   /**
    * Constructor used when an assembly is read from XML.
    */
   protected AbstractWSAssembly() {
      info = createInfo();
   }

   /**
    * Create an assembly.
    * @param ws the worksheet of the assembly.
    * @param name the name of the assembly.
    */
   protected AbstractWSAssembly(Worksheet ws, String name) {
      this();
      this.ws = ws;
      info.setName(name);
   }

   /**
    * Create the info of the assembly.
    */
   protected WSAssemblyInfo createInfo() {
      return new WSAssemblyInfo();
   }

   /**
    * Get the info of the assembly.
    */
   @Override
   public WSAssemblyInfo getInfo() {
      return info;
   }

   @Override
   public String getName() {
      return info.getName();
   }

   /**
    * A worksheet assembly is named in its worksheet alone.
    */
   @Override
   public String getAbsoluteName() {
      return getName();
   }

   @Override
   public AssemblyEntry getAssemblyEntry() {
      return new AssemblyEntry(getName(), getAssemblyType());
   }

   @Override
   public Worksheet getWorksheet() {
      return ws;
   }

   @Override
   public void setWorksheet(Worksheet ws) {
      this.ws = ws;
   }

   @Override
   public boolean isVariable() {
      return false;
   }

   @Override
   public boolean isVisible() {
      return info.isVisible();
   }

   /**
    * Set if the assembly is shown in its worksheet.
    */
   public void setVisible(boolean visible) {
      info.setVisible(visible);
   }

   @Override
   public Point getPosition() {
      return info.getPosition();
   }

   @Override
   public void setPosition(Point pos) {
      info.setPosition(pos);
   }

   @Override
   public Dimension getSize() {
      return info.getSize();
   }

   /**
    * Set the size of the assembly in grid cells.
    */
   public void setSize(Dimension size) {
      info.setSize(size);
   }

   @Override
   public boolean isIconized() {
      return info.isIconized();
   }

   @Override
   public void setIconized(boolean iconized) {
      info.setIconized(iconized);
   }

   /**
    * Copy the assembly under another name, in the same worksheet.
    */
   @Override
   public WSAssembly copyAssembly(String name) {
      AbstractWSAssembly copy = (AbstractWSAssembly) clone();
      copy.info.setName(name);
      return copy;
   }

   /**
    * Write the assembly: its info, then the contents of its class.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<wsAssembly class=\"" + getClass().getName() + "\">");
      info.writeXML(writer);
      writeContents(writer);
      writer.println("</wsAssembly>");
   }

   /**
    * Read the assembly written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      info.parseXML(Tool.getChildNodeByTagName(elem, "assemblyInfo"));
      parseContents(elem);
   }

   /**
    * Write the contents of the assembly's class.
    */
   protected void writeContents(PrintWriter writer) {
   }

   /**
    * Read the contents of the assembly's class.
    */
   protected void parseContents(Element elem) throws Exception {
   }

   /**
    * Clone the assembly with a copy of its info; the clone belongs to the
    * same worksheet until it is added to another.
    */
   @Override
   public Object clone() {
      try {
         AbstractWSAssembly assembly = (AbstractWSAssembly) super.clone();
         assembly.info = (WSAssemblyInfo) info.clone();
         return assembly;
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
      return getClass().getName() + "[" + getName() + "]";
   }

   private transient Worksheet ws;
   private WSAssemblyInfo info;
}
