package fendato.uql.viewsheet.internal;

/**
 * NumericRangeVSAssemblyInfo is the info of an input picking a number (a
 * slider, a spinner): it keeps the number picked.
 */
public abstract class NumericRangeVSAssemblyInfo extends VSAssemblyInfo {
   /**
    * Get the number picked, or null.
    */
   public Object getSelectedObject() {
      return selected;
   }

   /**
    * Pick a number.
    */
   public void setSelectedObject(Object selected) {
      this.selected = selected;
   }

   private Object selected;
}
