package fendato.report.internal;

/**
 * A form field whose value may be left empty.
 */
public interface OptionalElement {
   /**
    * Check if a value is optional.
    */
   public boolean isOptional();

   /**
    * Set if a value is optional.
    */
   public void setOptional(boolean optional);

   /**
    * Check if the field shows the default warning when left empty.
    */
   public boolean isWarningDefault();

   /**
    * Get the warning shown when a required field is left empty.
    */
   public String getWarningMessage();

   /**
    * Get the name of the form the field belongs to.
    */
   public String getForm();

   /**
    * Get the field name.
    */
   public String getName();
}
