/*
 * Exposes a checkbox element's text and selected state to scripts, each read and written through
 * the element's own getter and setter.
 */
package fendato.report.script;

import fendato.report.CheckBoxElement;

/**
 * Scriptable for a checkbox element.
 */
public class CheckBoxScriptable extends FieldScriptable {
   public CheckBoxScriptable() {
      addProperty("text", "getText", "setText", String.class,
         CheckBoxElement.class);
      addProperty("selected", "isSelected", "setSelected", boolean.class,
         CheckBoxElement.class);
   }

   @Override
   public String getClassName() {
      return "CheckBoxElement";
   }
}
