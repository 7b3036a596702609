package fendato.report;

/**
 * A form button shown as an image.
 */
public interface ImageButtonElement extends FieldElement {
   /**
    * Get the image resource of the button.
    */
   public String getResource();

   /**
    * Set the image resource of the button.
    */
   public void setResource(String resource);
}
