package fendato.uql.viewsheet.internal;

/**
 * CompoundVSAssemblyInfo is the info of an input assembly made of several
 * controls, one for each of its choices (radio buttons, check boxes), whose
 * title may be hidden.
 */
public interface CompoundVSAssemblyInfo {
   /**
    * Check if the title is shown.
    */
   public boolean isTitleVisible();

   /**
    * Set whether the title is shown.
    */
   public void setTitleVisible(boolean visible);
}
