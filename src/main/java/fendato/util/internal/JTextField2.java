package fendato.util.internal;

import javax.swing.JTextField;

/**
 * The text field of the designer's option panes.
 */
public class JTextField2 extends JTextField {
   /**
    * Create an empty text field.
    * @param columns the width in columns.
    */
   public JTextField2(int columns) {
      super(columns);
   }

   /**
    * Create a text field.
    * @param text the text shown.
    * @param columns the width in columns.
    */
   public JTextField2(String text, int columns) {
      super(text, columns);
   }
}
