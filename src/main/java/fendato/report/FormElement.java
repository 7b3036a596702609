package fendato.report;

/**
 * A form laid out as a table.
 */
public interface FormElement extends TableElement {
   /**
    * Get the form.
    */
   public FormLens getForm();

   /**
    * Set the form (a table of fields) of the element.
    */
   public void setForm(FormLens form);

   /**
    * Get the text ID of a form text for localization.
    */
   public String getTextID(String text);
}
