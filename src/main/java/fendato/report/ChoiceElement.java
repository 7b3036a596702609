package fendato.report;

/**
 * A combo box form field.
 */
public interface ChoiceElement extends FieldElement {
   /**
    * Get the choices.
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

   /**
    * Get the selected item.
    */
   public Object getSelectedItem();

   /**
    * Check if a selection is optional.
    */
   public boolean isOptional();

   /**
    * Set if a selection is optional.
    */
   public void setOptional(boolean optional);

   /**
    * Set the choices shown.
    */
   public void setChoices(Object[] choices);

   /**
    * Set the selected choice.
    */
   public void setSelectedItem(Object obj);
}
