package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.CheckBoxVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * CheckBoxVSAssembly is a check box group of a viewsheet: a list of choices of which the user checks any.
 */
public class CheckBoxVSAssembly extends ListInputVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public CheckBoxVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public CheckBoxVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new CheckBoxVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 119;
   }
}
