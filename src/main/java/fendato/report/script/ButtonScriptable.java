package fendato.report.script;

import fendato.report.ButtonElement;

/**
 * The <tt>ButtonScriptable</tt> is the script object that represents
 * a <tt>ButtonElement</tt>.
 */
public class ButtonScriptable extends FieldScriptable {
   /**
    * Create an ButtonElement scriptable.
    */
   public ButtonScriptable() {
      // Adds "text" on top of the properties inherited from the field base class.
      addProperty(
         "text", "getText", "setText", String.class, ButtonElement.class);
     
   }

   /**
    * Get the class name of the javascript object.
    */
   public String getClassName() {
      return "ButtonElement";
   }
}
