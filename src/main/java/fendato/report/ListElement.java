package fendato.report;

/**
 * A list box form field.
 */
public interface ListElement extends FieldElement {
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
    * Get the selected items.
    */
   public Object[] getSelectedItems();

   /**
    * Set the selected items.
    */
   public void setSelectedItems(Object[] items);

   /**
    * Check if a selection is optional.
    */
   public boolean isOptional();

   /**
    * Set if a selection is optional.
    */
   public void setOptional(boolean optional);

   /**
    * Set the choices listed.
    */
   public void setChoices(Object[] list);
}
