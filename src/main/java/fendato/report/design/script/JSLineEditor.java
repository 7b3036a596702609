/*
 * Shows a line-style combo in a modal dialog and inserts the chosen style at the caret as a
 * StyleReport constant name.
 */
package fendato.report.design.script;

import fendato.report.design.LineCombo;
import fendato.report.internal.Util;

import javax.swing.text.JTextComponent;

/**
 * JSLineEditor, script line editor.
 */
public class JSLineEditor extends JSValueEditor {
   /**
    * Create a line editor.
    */
   public JSLineEditor(JTextComponent comp) {
      super(comp);
      addEditorComponent(lineCB);
      setTypeName("Line Style");
   }

   protected String getText() {
      int style = lineCB.getSelectedLineStyle();

      // A negative style means no selection and yields an empty string, so nothing is inserted;
      // otherwise Util.getLineStyleName supplies the constant name.
      if(style >= 0) {
	 StringBuffer result = new StringBuffer();

	 result.append("StyleReport.").append(Util.getLineStyleName(style));
	 return result.toString();
      }

      return "";
   }

   LineCombo lineCB = new LineCombo(3);
}
