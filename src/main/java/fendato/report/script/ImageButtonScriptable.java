package fendato.report.script;

import fendato.report.ImageButtonElement;

/**
 * The <tt>ImageButtonScriptable</tt> is the script object that represents
 * a <tt>ImageButtonElement</tt>.
 */
public class ImageButtonScriptable extends FieldScriptable {
   /**
    * Create an ImageButtonElement scriptable.
    */
   public ImageButtonScriptable() {
      // Exposes the image resource path as a string, alongside the inherited field properties.
      addProperty(
         "resource", "getResource", "setResource", 
         String.class, ImageButtonElement.class);
   }

   /**
    * Get the class name of the javascript object.
    */
   public String getClassName() {
      return "ImageButtonElement";
   }
}
