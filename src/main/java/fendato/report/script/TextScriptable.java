package fendato.report.script;

import fendato.report.TextElement;

/**
 * TextScriptable is the script object of a text element: its text, text
 * advance, justify and orphan control.
 */
public class TextScriptable extends ElementScriptable {
   /**
    * Create a text element scriptable.
    */
   public TextScriptable() {
      addProperty("text", "getText", "setText", String.class, TextElement.class);
      addProperty("textAdvance", "getTextAdvance", null, int.class, TextElement.class);
      addProperty("justify", "isJustify", "setJustify", boolean.class, TextElement.class);
      addProperty("orphanControl", "isOrphanControl", "setOrphanControl",
                  boolean.class, TextElement.class);
   }

   @Override
   public String getClassName() {
      return "TextElement";
   }
}
