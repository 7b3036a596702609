package fendato.report;

/**
 * A text form field.
 */
public interface TextFieldElement extends FieldElement {
   /**
    * Check if a value is optional.
    */
   public boolean isOptional();

   /**
    * Set if a value is optional.
    */
   public void setOptional(boolean optional);

   /**
    * Set the text of the field.
    */
   public void setText(String text);
}
