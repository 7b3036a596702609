package fendato.report;

/**
 * A button form field.
 */
public interface ButtonElement extends FieldElement {
   /**
    * Get the button text.
    */
   public String getText();

   /**
    * Set the button label.
    */
   public void setText(String text);
}
