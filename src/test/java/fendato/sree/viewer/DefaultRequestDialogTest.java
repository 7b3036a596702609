/*
 * Builds a DefaultRequestDialog for two list parameters on the Swing event thread and reads which
 * indices each JList starts with selected. "gone" defaults to c, which is not one of its choices a
 * and b. "kept" defaults to x and b, of which only b is a choice.
 */
package fendato.sree.viewer;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.RepletParameters;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DefaultRequestDialogTest {
   /**
    * A list parameter whose default is not one of its choices opens with
    * nothing selected, and a default that is one selects that one alone.
    */
   @Test
   void listDefaultNotAmongTheChoicesSelectsNothing() throws Exception {
      RepletParameters params = new RepletParameters("create");
      // The second array holds the defaults and the third the choices.
      params.addList("gone", new Object[] {"c"}, new Object[] {"a", "b"});
      params.addList("kept", new Object[] {"x", "b"}, new Object[] {"a", "b"});
      int[][] selected = new int[2][];

      // The dialog is built and read on the event thread, and its selections leave through the
      // array for the asserts.
      SwingUtilities.invokeAndWait(() -> {
         JFrame frame = new JFrame();
         frame.setSize(400, 300);
         DefaultRequestDialog dlg = new DefaultRequestDialog(frame, params);
         JList[] lists = new JList[2];
         collect(dlg.getContentPane(), lists);
         selected[0] = lists[0].getSelectedIndices();
         selected[1] = lists[1].getSelectedIndices();
         dlg.dispose();
         frame.dispose();
      });

      assertArrayEquals(new int[0], selected[0]);
      // Of kept's defaults only b is a choice, at index 1; x selects nothing.
      assertArrayEquals(new int[] {1}, selected[1]);
   }

   /**
    * Depth-first over the components: the first JList found goes to slot 0 and every later one to
    * slot 1, so a third list would overwrite the second.
    */
   private static void collect(Container cont, JList[] lists) {
      for(Component comp : cont.getComponents()) {
         if(comp instanceof JList) {
            lists[lists[0] == null ? 0 : 1] = (JList) comp;
         }
         else if(comp instanceof Container) {
            collect((Container) comp, lists);
         }
      }
   }
}
