package fendato.uql.viewsheet.internal;

/**
 * OutputVSAssemblyInfo is the info of an assembly that shows one value (a
 * text, a gauge); the value is set when the viewsheet runs.
 */
public abstract class OutputVSAssemblyInfo extends VSAssemblyInfo {
   /**
    * Get the value shown, or null.
    */
   public Object getValue() {
      return value;
   }

   /**
    * Set the value shown.
    */
   public void setValue(Object value) {
      this.value = value;
   }

   private transient Object value;
}
