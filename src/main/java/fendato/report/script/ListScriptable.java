/*
 * Exposes a list element to scripts by mapping four property names to getter and setter names on
 * ListElement. Three of these are Object arrays and one is a boolean, and each is added on top of
 * the inherited field properties.
 */
package fendato.report.script;

import fendato.report.ListElement;

/**
 * Allow operating on ListElement object by script.
 *
 */
public class ListScriptable extends FieldScriptable {
   /**
    * Create an ListScriptable.
    */
   public ListScriptable() {
      addProperty("choices", "getChoices", "setChoices", Object[].class, ListElement.class);
      addProperty("values", "getValues", "setValues", Object[].class, ListElement.class);
      addProperty("selectedItems", "getSelectedItems", "setSelectedItems", Object[].class, ListElement.class);
      addProperty("optional", "isOptional", "setOptional", boolean.class, ListElement.class);
   }

   public String getClassName() {
      return "ListElement";
   }
}
