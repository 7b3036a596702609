/*
 * Checks that a MouseGrabber built for a popup attaches itself as a mouse listener to a component
 * added after the popup. Needs a display, since JFrame throws in headless mode.
 */
package fendato.widget;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import static org.junit.jupiter.api.Assertions.*;

class MouseGrabberTest {
   /**
    * Components after the popup in the same container pop it down when
    * pressed.
    */
   @Test
   void grabsSiblingsAfterPopup() {
      // popdown is left empty because the test only checks listener registration.
      class Popup extends JPanel implements Popdownable {
         public void popdown() {
         }
      }

      JFrame frame = new JFrame();
      Popup popup = new Popup();
      JLabel after = new JLabel("after");

      try {
         frame.getContentPane().add(popup);
         frame.getContentPane().add(after);
         // Both components are in the container before the grabber is built.
         MouseGrabber grabber = new MouseGrabber(popup);

         assertTrue(Arrays.asList(after.getMouseListeners()).contains(grabber));
      }
      finally {
         frame.dispose();
      }
   }
}
