package fendato.uql.viewsheet.internal;

import java.awt.Dimension;

/**
 * CheckBoxVSAssemblyInfo is the info of a check box group of a viewsheet: a
 * list of choices of which the user checks any.
 */
public class CheckBoxVSAssemblyInfo extends ListInputVSAssemblyInfo {
   /**
    * Create the info, 2 cells wide and 3 high.
    */
   public CheckBoxVSAssemblyInfo() {
      super();
      setSize(new Dimension(2, 3));
   }
}
