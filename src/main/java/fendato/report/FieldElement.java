package fendato.report;

/**
 * A form field.
 */
public interface FieldElement extends PainterElement {
   /**
    * Get the field name.
    */
   public String getName();

   /**
    * Get the form name.
    */
   public String getForm();

   /**
    * Get the value.
    */
   public Object getValue();

   /**
    * Check if the field is enabled.
    */
   public boolean isEnabled();

   /**
    * Check if the form is submitted when the value changes.
    */
   public boolean isSubmitOnChange();

   /**
    * Set if the form is submitted when the value changes.
    */
   public void setSubmitOnChange(boolean submit);

   /**
    * Get a hidden field.
    */
   public Object getHiddenField(String name);

   /**
    * Set a hidden field.
    */
   public void setHiddenField(String name, Object val);

   /**
    * Remove a hidden field.
    */
   public void removeHiddenField(String name);

   /**
    * Set the field name.
    */
   public void setName(String name);

   /**
    * Set the form the field belongs to.
    */
   public void setForm(String form);

   /**
    * Set whether the field can be edited.
    */
   public void setEnabled(boolean enabled);

   /**
    * Check if the field is hidden when the report is printed.
    */
   public boolean isHideOnPrint();
}
