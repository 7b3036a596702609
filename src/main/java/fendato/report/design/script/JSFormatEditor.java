/*
 * Shows a format pane in a modal dialog and inserts the chosen format at the caret as a
 * two-element script array of type and specification.
 */
package fendato.report.design.script;

import fendato.report.design.FormatsPane;

import javax.swing.text.JTextComponent;

/**
 * JSFormatEditor, script format editor.
 */
public class JSFormatEditor extends JSValueEditor {
   /**
    * Create a format editor.
    */
   public JSFormatEditor(JTextComponent comp) {
      super(comp);
      addEditorComponent(pane);
      setTypeName("Format");
   }

   /**
    * Returns the literal null when update reports false or no type is set; a null spec becomes
    * 'null' through string concatenation.
    */
   protected String getText() {
      if(pane.update()) {
         String fmt = pane.getFormatType(); 
         String fmts = pane.getFormatSpec();

         if(fmt != null) {
            return "['" + fmt + "','" + fmts + "']";
         }
      }

      return "null";
   }

   FormatsPane pane = new FormatsPane();
}
