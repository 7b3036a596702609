/*
 * Shows an image location pane, with embedding turned off, in a modal dialog and inserts the
 * chosen image path at the caret as a quoted script string.
 */
package fendato.report.design.script;

import fendato.report.design.ImageLocationPane;
import fendato.report.internal.ImageLocation;
import fendato.util.Tool;

import javax.swing.text.JTextComponent;

/**
 * JSImageEditor, script image editor.
 */
public class JSImageEditor extends JSValueEditor {
   /**
    * Create a image editor.
    */
   public JSImageEditor(JTextComponent comp) {
      super(comp);
      pane.setEmbeddable(false);
      addEditorComponent(pane);
      setTypeName("Image");
   }

   protected String getText() {
      ImageLocation loc = pane.getImageLocation();
      StringBuffer result = new StringBuffer();

      // Backslashes become forward slashes, so dir\a.png is inserted as 'dir/a.png'; with no
      // location the literal null is inserted.
      if(loc != null) {
	 String path = loc.getPath();
	 path = Tool.replaceAll(path, "\\", "/");
	 result.append("'").append(path).append("'");
      }
      else {
         result.append("null");
      }

      return result.toString();
   }

   ImageLocationPane pane = new ImageLocationPane();
}
