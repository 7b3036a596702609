package fendato.uql.viewsheet.internal;

import java.awt.Dimension;

/**
 * SliderVSAssemblyInfo is the info of a slider: a knob the user drags along a range of numbers.
 */
public class SliderVSAssemblyInfo extends NumericRangeVSAssemblyInfo {
   /**
    * Create the info, 3 cells wide and 1 high.
    */
   public SliderVSAssemblyInfo() {
      super();
      setSize(new Dimension(3, 1));
   }
}
