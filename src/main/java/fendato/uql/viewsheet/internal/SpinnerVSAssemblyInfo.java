package fendato.uql.viewsheet.internal;

import java.awt.Dimension;

/**
 * SpinnerVSAssemblyInfo is the info of a spinner: a number the user steps up or down.
 */
public class SpinnerVSAssemblyInfo extends NumericRangeVSAssemblyInfo {
   /**
    * Create the info, 2 cells wide and 1 high.
    */
   public SpinnerVSAssemblyInfo() {
      super();
      setSize(new Dimension(2, 1));
   }
}
