package fendato.report.script;

import fendato.report.ChoiceElement;

/**
 * The <tt>ChoiceScriptable</tt> class represents a ChoiceElement
 * as a scriptable object in JavaScript.
 */
public class ChoiceScriptable extends FieldScriptable {
   /**
    * Create a ChoiceElement scriptable.
    */
   public ChoiceScriptable() {
      // "choices" and "values" are exchanged as Object[] arrays. "selectedItem" takes any Object.
      addProperty(
         "choices", "getChoices", "setChoices", 
         Object[].class, ChoiceElement.class);
      addProperty(
         "values", "getValues", "setValues", 
         Object[].class, ChoiceElement.class);
      addProperty(
         "selectedItem", "getSelectedItem", "setSelectedItem",
         Object.class, ChoiceElement.class);
      // Boolean properties read through is-prefixed getters.
      addProperty(
         "optional", "isOptional", "setOptional",
         boolean.class, ChoiceElement.class);
   }

   /**
    * Get the class name of the javascript object.
    */
   public String getClassName() {
      return "ChoiceElement";
   }
}
