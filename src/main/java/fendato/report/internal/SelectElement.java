package fendato.report.internal;

/**
 * A form field that selects among choices.
 */
public interface SelectElement {
   /**
    * Get the choices shown.
    */
   public Object[] getChoices();

   /**
    * Get the values of the choices.
    */
   public Object[] getValues();

   /**
    * Set the values of the choices.
    */
   public void setValues(Object[] values);
}
