package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.TabVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * TabVSAssembly shows one of several assemblies at a time, chosen by its
 * tabs.
 */
public class TabVSAssembly extends AbstractVSAssembly {
   /**
    * Create a tab, to be read from XML.
    */
   public TabVSAssembly() {
      super();
   }

   /**
    * Create a tab in a viewsheet.
    */
   public TabVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the tab info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new TabVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 120;
   }

   /**
    * Get the names of the assemblies in the tabs.
    */
   public String[] getAssemblies() {
      return getTabInfo().getAssemblies();
   }

   /**
    * Set the names of the assemblies in the tabs.
    */
   public void setAssemblies(String[] names) {
      getTabInfo().setAssemblies(names);
   }

   /**
    * Get the name of the assembly shown.
    */
   public String getSelected() {
      return getTabInfo().getSelected();
   }

   /**
    * Show an assembly of the tabs.
    */
   public void setSelected(String name) {
      getTabInfo().setSelected(name);
   }

   private TabVSAssemblyInfo getTabInfo() {
      return (TabVSAssemblyInfo) getInfo();
   }
}
