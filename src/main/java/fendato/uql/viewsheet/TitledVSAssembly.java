package fendato.uql.viewsheet;

/**
 * TitledVSAssembly is an assembly that shows a title.
 */
public interface TitledVSAssembly extends VSAssembly {
   /**
    * Get the formatted title.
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
