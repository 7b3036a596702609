package fendato.uql.viewsheet;

import fendato.report.ReportLog;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssemblyEntry;
import fendato.uql.asset.AssemblyRef;
import fendato.uql.asset.Worksheet;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Point;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * AbstractVSAssembly is the base of the viewsheet assemblies: it keeps the
 * assembly info, created by the subclass, and the viewsheet, and writes the
 * info and the state of the assembly as XML.
 */
public abstract class AbstractVSAssembly implements VSAssembly {
   /**
    * Create an assembly, to be read from XML.
    */
   public AbstractVSAssembly() {
      info = createInfo();
   }

   /**
    * Create an assembly in a viewsheet.
    * @param vs the viewsheet.
    * @param name the name of the assembly.
    */
   public AbstractVSAssembly(Viewsheet vs, String name) {
      this();
      info.setName(name);
      setViewsheet(vs);
   }

   /**
    * Create the assembly info of the kind of assembly.
    */
   protected abstract VSAssemblyInfo createInfo();

   /**
    * Get the name of the assembly.
    */
   @Override
   public String getName() {
      return info.getName();
   }

   /**
    * Get the absolute name: the name in the assembly's own viewsheet, by which
    * that viewsheet and its sandbox look the assembly up.
    */
   @Override
   public String getAbsoluteName() {
      return getName();
   }

   /**
    * Get the entry of the assembly.
    */
   @Override
   public AssemblyEntry getAssemblyEntry() {
      return new AssemblyEntry(getAbsoluteName(), getAssemblyType());
   }

   /**
    * Check if the assembly is shown.
    */
   @Override
   public boolean isVisible() {
      return info.isVisible();
   }

   /**
    * Get the position in grid cells.
    */
   @Override
   public Point getPosition() {
      return info.getPosition();
   }

   /**
    * Set the position in grid cells.
    */
   @Override
   public void setPosition(Point pos) {
      info.setPosition(pos);
   }

   /**
    * Get the size in grid cells.
    */
   @Override
   public Dimension getSize() {
      return info.getSize();
   }

   /**
    * Set the size in grid cells.
    */
   @Override
   public void setSize(Dimension size) {
      info.setSize(size);
   }

   /**
    * Get the name of the tab that holds the assembly, null if none does.
    */
   @Override
   public String getTabContainer() {
      Assembly[] arr = vs == null ? new Assembly[0] : vs.getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(arr[i] instanceof TabVSAssembly &&
            Arrays.asList(((TabVSAssembly) arr[i]).getAssemblies()).contains(getName()))
         {
            return arr[i].getName();
         }
      }

      return null;
   }

   /**
    * Get the viewsheet of the assembly.
    */
   @Override
   public Viewsheet getViewsheet() {
      return vs;
   }

   /**
    * Get the base worksheet of the viewsheet, or null.
    */
   @Override
   public Worksheet getWorksheet() {
      Viewsheet vs = getViewsheet();
      return vs == null ? null : vs.getBaseWorksheet();
   }

   /**
    * Set the viewsheet of the assembly.
    */
   @Override
   public void setViewsheet(Viewsheet vs) {
      this.vs = vs;
      info.setViewsheet(vs);
   }

   /**
    * Get the assembly info.
    */
   @Override
   public VSAssemblyInfo getVSAssemblyInfo() {
      return info;
   }

   /**
    * Check if the assembly is primary: shown and run when the viewsheet
    * opens.
    */
   public boolean isPrimary() {
      return info.isPrimary();
   }

   /**
    * Get the assembly info.
    */
   public VSAssemblyInfo getInfo() {
      return info;
   }

   /**
    * Set the properties of the assembly to those of another info.
    * @return the hints of what changed.
    */
   @Override
   public int setVSAssemblyInfo(VSAssemblyInfo info) {
      return this.info.copyInfo(info);
   }

   /**
    * Get the formats of the parts of the assembly.
    */
   @Override
   public FormatInfo getFormatInfo() {
      return info.getFormatInfo();
   }

   /**
    * Give a new assembly its default formats.
    */
   public void initDefaultFormat() {
      info.initDefaultFormat();
   }

   /**
    * Check if the assembly is enabled: the runtime value of its enabled
    * property.
    */
   @Override
   public boolean isEnabled() {
      return info.isEnabled();
   }

   /**
    * Get the worksheet assemblies the assembly depends on: none.
    */
   @Override
   public AssemblyRef[] getDependedWSAssemblies() {
      return new AssemblyRef[0];
   }

   /**
    * Get the worksheet assemblies that depend on the assembly: none.
    */
   @Override
   public AssemblyRef[] getDependingWSAssemblies() {
      return new AssemblyRef[0];
   }

   /**
    * Add the assemblies the view dynamic values of the assembly refer to.
    */
   @Override
   public void getViewDependeds(Set list, boolean recursive) {
      Set deps = new HashSet();
      VSUtil.getDynamicValueDependeds(info.getViewDynamicValues(true), deps, vs);

      for(Iterator it = deps.iterator(); it.hasNext();) {
         AssemblyRef ref = (AssemblyRef) it.next();

         if(list.add(ref) && recursive && vs != null) {
            Assembly dep = vs.getAssembly(ref.getEntry().getName());

            if(dep instanceof VSAssembly && dep != this) {
               ((VSAssembly) dep).getViewDependeds(list, true);
            }
         }
      }
   }

   /**
    * Rename the assemblies the assembly refers to.
    */
   @Override
   public void renameDepended(String oname, String nname) {
      info.renameDepended(oname, nname, vs);
   }

   /**
    * Write the assembly: its info and its state.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<VSAssembly class=\"" + getClass().getName() + "\">");
      info.writeXML(writer);
      writer.println("<state>");
      writeStateContent(writer, false);
      writer.println("</state>");
      writer.println("</VSAssembly>");
   }

   /**
    * Read the assembly written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "assemblyInfo");

      if(node != null) {
         info.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "state");

      if(node != null) {
         parseStateContent(node);
      }
   }

   /**
    * Write the state of the assembly, such as its selections.
    * @param runtime true to write the runtime state as well.
    */
   protected void writeStateContent(PrintWriter writer, boolean runtime) {
   }

   /**
    * Read the state written by writeStateContent.
    */
   protected void parseStateContent(Element elem) throws Exception {
   }

   /**
    * Clone the assembly with a copy of its info.
    */
   @Override
   public Object clone() {
      try {
         AbstractVSAssembly assembly = (AbstractVSAssembly) super.clone();
         assembly.info = (VSAssemblyInfo) info.clone();
         return assembly;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Copy the assembly under another name, in the same viewsheet.
    * @param name the name of the copy.
    */
   @Override
   public VSAssembly copyAssembly(String name) {
      AbstractVSAssembly assembly = (AbstractVSAssembly) clone();
      assembly.info.setName(name);
      return assembly;
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return getClass().getName() + "[" + getName() + "]";
   }

   private VSAssemblyInfo info;
   private transient Viewsheet vs;
}
