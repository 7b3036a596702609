/*
 * Checks that isPopuped goes from true to false across popup and popdown. It needs a display to
 * show the frame.
 */
package fendato.widget;

import org.junit.jupiter.api.Test;

import javax.swing.JFrame;

import static org.junit.jupiter.api.Assertions.*;

class PatternComboBoxTest {
   /**
    * The menu is no longer reported popped up once it is closed.
    */
   @Test
   void closedMenuIsNotPopped() {
      JFrame frame = new JFrame();
      PatternComboBox combo = new PatternComboBox(0);

      try {
         frame.getContentPane().add(combo);
         frame.pack();
         // The combo is realized and shown before popup is called.
         frame.setVisible(true);
         combo.popup();
         assertTrue(combo.isPopuped());
         combo.popdown();
         assertFalse(combo.isPopuped());
      }
      finally {
         frame.dispose();
      }
   }
}
