package fendato.uql.viewsheet.internal;

/**
 * TitledVSAssemblyInfo is the info of an assembly that shows a title. The
 * title value may be a constant, a variable or a script; the title is its
 * runtime value formatted with the title format.
 */
public interface TitledVSAssemblyInfo {
   /**
    * Get the formatted title, or null if it is empty.
    */
   public String getTitle();

   /**
    * Get the design value of the title.
    */
   public String getTitleValue();

   /**
    * Set the design value of the title.
    */
   public void setTitleValue(String value);
}
