package fendato.uql.viewsheet;

import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssemblyRef;
import fendato.uql.asset.Worksheet;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

import java.util.Set;

/**
 * VSAssembly is an assembly of a viewsheet: a chart, a table, a selection,
 * an input, a text. Its properties are kept in its assembly info; setting a
 * new info tells which kind of property changed (a combination of the
 * *_CHANGED hints), which decides what the runtime executes again.
 */
public interface VSAssembly extends Assembly {
   /**
    * Nothing changed.
    */
   public static final int NONE_CHANGED = 0;
   /**
    * The view (size, format, title) changed.
    */
   public static final int VIEW_CHANGED = 1;
   /**
    * The output data (the selection) changed.
    */
   public static final int OUTPUT_DATA_CHANGED = 2;
   /**
    * The input data (the binding) changed.
    */
   public static final int INPUT_DATA_CHANGED = 4;
   /**
    * The conditions of the detail data changed.
    */
   public static final int DETAIL_INPUT_DATA_CHANGED = 8;

   /**
    * Get the viewsheet of the assembly.
    */
   public Viewsheet getViewsheet();

   /**
    * Get the base worksheet of the viewsheet, or null.
    */
   public Worksheet getWorksheet();

   /**
    * Set the viewsheet of the assembly.
    */
   public void setViewsheet(Viewsheet vs);

   /**
    * Get the name of the assembly qualified by the embedded viewsheets it
    * is in.
    */
   public String getAbsoluteName();

   /**
    * Get the assembly info.
    */
   public VSAssemblyInfo getVSAssemblyInfo();

   /**
    * Get the assembly info.
    */
   public VSAssemblyInfo getInfo();

   /**
    * Check if the assembly is primary: shown and run when the viewsheet
    * opens.
    */
   public boolean isPrimary();

   /**
    * Set the properties of the assembly to those of another info.
    * @return the hints of what changed.
    */
   public int setVSAssemblyInfo(VSAssemblyInfo info);

   /**
    * Get the formats of the parts of the assembly.
    */
   public FormatInfo getFormatInfo();

   /**
    * Check if the assembly is enabled.
    */
   public boolean isEnabled();

   /**
    * Get the worksheet assemblies the assembly depends on.
    */
   public AssemblyRef[] getDependedWSAssemblies();

   /**
    * Get the worksheet assemblies that depend on the assembly.
    */
   public AssemblyRef[] getDependingWSAssemblies();

   /**
    * Add the assemblies the view of the assembly depends on.
    * @param list the set of AssemblyRefs to add to.
    * @param recursive true to add what those depend on too.
    */
   public void getViewDependeds(Set list, boolean recursive);

   /**
    * Rename the assemblies the assembly refers to.
    */
   public void renameDepended(String oname, String nname);

   /**
    * Set the size in grid cells.
    */
   public void setSize(java.awt.Dimension size);

   /**
    * Get the name of the tab that holds the assembly, null if none does.
    */
   public String getTabContainer();

   /**
    * Copy the assembly under another name.
    * @param name the name of the copy.
    */
   public VSAssembly copyAssembly(String name);
}
