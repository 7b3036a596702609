package fendato.report;

/**
 * The elements that prompt for the parameters of a report.
 */
public interface ParameterElement extends CompositeElement {
   /**
    * Get the parameter name.
    */
   public String getName();

   /**
    * Get the form name.
    */
   public String getForm();

   /**
    * Get the style of the prompt (text field, list, choice ...).
    */
   public int getStyle();

   /**
    * Get the choices.
    */
   public Object[] getChoices();

   /**
    * Get the values of the choices.
    */
   public Object[] getValues();

   /**
    * Get the default value.
    */
   public String getDefaultValue();

   /**
    * Get the selected items.
    */
   public Object[] getSelectedItems();

   /**
    * Set the selected items.
    */
   public void setSelectedItems(Object[] items);

   /**
    * Check if a value is optional.
    */
   public boolean isOptional();

   /**
    * Check if the form is submitted when the value changes.
    */
   public boolean isSubmitOnChange();

   /**
    * Get the data type of the parameter, or null.
    */
   public fendato.uql.schema.XTypeNode getTypeNode();
}
