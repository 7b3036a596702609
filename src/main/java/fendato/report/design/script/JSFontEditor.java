/*
 * Shows a font chooser in a modal dialog and inserts the chosen font as a single-quoted script
 * string at the caret.
 */
package fendato.report.design.script;

import fendato.report.StyleFont;
import fendato.report.design.FontCanvas;

import java.awt.Font;

import javax.swing.text.JTextComponent;

/**
 * JSFontEditor, script font editor.
 */
public class JSFontEditor extends JSValueEditor {
   /**
    * Create a font editor.
    */
   public JSFontEditor(JTextComponent comp) {
      super(comp);
      addEditorComponent(fontCB);
      setTypeName("Font");
   }

   /**
    * StyleFont.toString turns the displayed font into text, which is wrapped in quotes so the
    * script receives a string literal.
    */
   protected String getText() {
      Font font = fontCB.getDisplayFont();
      StringBuffer result = new StringBuffer();

      result.append("'").append(StyleFont.toString(font)).append("'");

      return result.toString();
   }

   FontCanvas fontCB = new FontCanvas();
}
