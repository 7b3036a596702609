package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.ComboBoxVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * ComboBoxVSAssembly is a combo box of a viewsheet: the user picks one of its
 * choices, which scripts and variables of the viewsheet read.
 */
public class ComboBoxVSAssembly extends ListInputVSAssembly {
   /**
    * Create an input, to be read from XML.
    */
   public ComboBoxVSAssembly() {
      super();
   }

   /**
    * Create an input in a viewsheet.
    */
   public ComboBoxVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new ComboBoxVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 106;
   }

   /**
    * Get the choice picked, or null.
    */
   public Object getSelectedObject() {
      return ((ComboBoxVSAssemblyInfo) getInfo()).getSelectedObject();
   }

   /**
    * Pick a choice.
    * @return the hints of what changed.
    */
   public int setSelectedObject(Object obj) {
      return ((ComboBoxVSAssemblyInfo) getInfo()).setSelectedObject(obj);
   }
}
