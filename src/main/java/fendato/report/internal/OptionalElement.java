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
}
