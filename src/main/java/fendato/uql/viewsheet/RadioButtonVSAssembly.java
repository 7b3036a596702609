package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.RadioButtonVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * RadioButtonVSAssembly is a set of radio buttons of a viewsheet: the user picks one of its
 * choices, which scripts and variables of the viewsheet read.
 */
public class RadioButtonVSAssembly extends ListInputVSAssembly {
   /**
    * Create an input, to be read from XML.
    */
   public RadioButtonVSAssembly() {
      super();
   }

   /**
    * Create an input in a viewsheet.
    */
   public RadioButtonVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new RadioButtonVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 108;
   }

   /**
    * Get the choice picked, or null.
    */
   public Object getSelectedObject() {
      return ((RadioButtonVSAssemblyInfo) getInfo()).getSelectedObject();
   }

   /**
    * Pick a choice.
    * @return the hints of what changed.
    */
   public int setSelectedObject(Object obj) {
      return ((RadioButtonVSAssemblyInfo) getInfo()).setSelectedObject(obj);
   }
}
