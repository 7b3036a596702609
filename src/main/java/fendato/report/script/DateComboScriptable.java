package fendato.report.script;

import fendato.report.DateComboElement;

import java.util.Date;

/**
 * The <tt>DateComboScriptable</tt> class represents a DateComboElement
 * as a scriptable object in JavaScript.
 */
public class DateComboScriptable extends FieldScriptable {
   /**
    * Create a DateComboElement scriptable.
    */
   public DateComboScriptable() {
      // "date" is a java.util.Date. The remaining properties are booleans read through is-prefixed
      // getters.
      addProperty(
         "date", "getDate", "setDate",
         Date.class, DateComboElement.class);
      addProperty(
         "promptTime", "isPromptTime", "setPromptTime",
         boolean.class, DateComboElement.class);
      addProperty(
         "promptDate", "isPromptDate", "setPromptDate",
         boolean.class, DateComboElement.class);
      // Redeclares "optional" for DateComboElement, as ChoiceScriptable does for its element.
      addProperty(
         "optional", "isOptional", "setOptional",
         boolean.class, DateComboElement.class);
   }

   /**
    * Get the class name of the javascript object.
    */
   public String getClassName() {
      return "DateComboElement";
   }
}
