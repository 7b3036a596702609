/*
 * Checks that the format editor writes the chosen format into a script text area at the caret, by
 * finding its combo box, text field and OK button in the component tree and setting them as a user
 * would.
 */
package fendato.report.design.script;

import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.*;

class JSFormatEditorTest {
   /**
    * Depth-first search that returns the first component of the given type; when text is non-null
    * only a JButton with exactly that label matches, and null comes back if nothing does.
    */
   static Component find(Container cont, Class type, String text) {
      for(Component comp : cont.getComponents()) {
         if(type.isInstance(comp) &&
            (text == null || comp instanceof JButton && text.equals(((JButton) comp).getText())))
         {
            return comp;
         }

         if(comp instanceof Container) {
            Component found = find((Container) comp, type, text);

            if(found != null) {
               return found;
            }
         }
      }

      return null;
   }

   /**
    * A decimal format chosen in the editor is inserted into the script at
    * the caret as a [type, pattern] array.
    */
   @Test
   void insertsChosenFormat() {
      JTextArea text = new JTextArea("fmt = ;");
      // Caret 6 sits just after "fmt = " and before ";", so the inserted array lands between them.
      text.setCaretPosition(6);
      JSFormatEditor editor = new JSFormatEditor(text);
      ((JComboBox) find(editor.pane, JComboBox.class, null)).setSelectedIndex(1);
      ((JTextField) find(editor.pane, JTextField.class, null)).setText("#,##0.00");
      ((JButton) find(editor.getContentPane(), JButton.class, "OK")).doClick();

      // Index 1 of the combo box is the choice the test expects to come out as 'DecimalFormat',
      // paired with the pattern typed into the field.
      assertEquals("fmt = ['DecimalFormat','#,##0.00'];", text.getText());
      editor.dispose();
   }
}
