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
    * Get the text ID of a form text for localization.
    */
   public String getTextID(String text);
}
