package fendato.uql.viewsheet;

/**
 * NumericRangeVSAssembly is an input assembly that picks a number of a
 * range (a slider, a spinner).
 */
public abstract class NumericRangeVSAssembly extends InputVSAssembly {
   /**
    * Create an input, to be read from XML.
    */
   public NumericRangeVSAssembly() {
      super();
   }

   /**
    * Create an input in a viewsheet.
    */
   public NumericRangeVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Get the number picked.
    */
   public abstract Object getSelectedObject();
}
