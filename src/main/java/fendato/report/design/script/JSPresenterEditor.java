/*
 * Shows a presenter chooser in a modal dialog and inserts at the caret the chosen presenter class
 * name as a quoted script string, or the literal null when none is chosen.
 */
package fendato.report.design.script;

import fendato.report.design.PresenterPane;

import javax.swing.text.JTextComponent;

/**
 * JSPresenterEditor, script presenter editor.
 */
public class JSPresenterEditor extends JSValueEditor {
   /**
    * Create a presenter editor.
    */
   public JSPresenterEditor(JTextComponent comp) {
      super(comp);
      addEditorComponent(presenterCB);
      setTypeName("Presenter");
   }

   protected String getText() {
      String pres = presenterCB.getPresenterClass();

      if(pres == null) {
	 return "null";
      }
      else {
         return "'" + pres + "'";
      }
   }

   PresenterPane presenterCB = new PresenterPane();
}
