package fendato.report;

import java.util.Date;

/**
 * A date form field.
 */
public interface DateComboElement extends FieldElement {
   /**
    * Get the date.
    */
   public Date getDate();

   /**
    * Check if a date is optional.
    */
   public boolean isOptional();

   /**
    * Set if a date is optional.
    */
   public void setOptional(boolean optional);

   /**
    * Check if the date is prompted.
    */
   public boolean isPromptDate();

   /**
    * Set if the date is prompted.
    */
   public void setPromptDate(boolean prompt);

   /**
    * Check if the time is prompted.
    */
   public boolean isPromptTime();

   /**
    * Set if the time is prompted.
    */
   public void setPromptTime(boolean prompt);

   /**
    * Set the date shown.
    */
   public void setDate(Date date);
}
