/*
 * Checks the registration wizard's Finish under file security: with default permissions switched
 * off and no reader chosen it shows a message and registers nothing, and after the defaults are
 * switched back on the same Finish registers the template. A Swing timer running every 100 ms
 * answers any message box by recording its message and pressing its first button, so a dialog
 * opened during invokeAndWait cannot stall the test. The key ring home is saved first and restored
 * in finally, and the security engine is cleared before and after.
 */
package fendato.sree.design.ide;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.RepletRegistry;
import fendato.sree.security.SecurityEngine;
import fendato.util.KeyRing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepletRegistrationWizardTest {
   @TempDir
   Path dir;

   /**
    * Finish with the default permissions unchecked and no user or role
    * chosen says so and registers nothing; with the defaults it registers.
    */
   @Test
   void finishNeedsAReaderUnlessDefaultPermissions() throws Exception {
      String key = KeyRing.getKey().getHome();
      Files.writeString(dir.resolve("sree.properties"),
         "security.provider=fendato.sree.security.FileSecurityProvider\n");
      Files.writeString(dir.resolve("repository.xml"), "<Registry></Registry>");
      String[] message = new String[1];
      Timer close = new Timer(100, e -> {
         for(Window win : Window.getWindows()) {
            // Only showing windows are searched; find returns the first JOptionPane in tree order,
            // or null when the window holds none.
            JOptionPane pane = win.isShowing() ? (JOptionPane) find(win, JOptionPane.class, null)
               : null;

            if(pane != null) {
               message[0] = String.valueOf(pane.getMessage());
               ((JButton) find(pane, JButton.class, null)).doClick();
            }
         }
      });

      try {
         SecurityEngine.clear();
         RepletRegistrationWizard wizard = new RepletRegistrationWizard("/a.srt", null,
            RepletRegistrationWizard.TEMPLATE, new SRProject2(dir.toString()));
         close.start();
         // The first text field of the wizard takes the name A; the first click on the check box
         // turns default permissions off, so the first Finish runs without them.
         SwingUtilities.invokeAndWait(() -> {
            ((JTextField) find(wizard, JTextField.class, null)).setText("A");
            ((AbstractButton) find(wizard, AbstractButton.class, "Use default permissions"))
               .doClick();
            ((AbstractButton) find(wizard, AbstractButton.class, "Finish")).doClick();
         });

         // A recorded message proves a box was shown, and the null template proves that Finish
         // registered nothing.
         assertNotNull(message[0]);
         assertNull(RepletRegistry.getRegistry().getTemplate("A"));
         // The second click turns default permissions back on, and Finish now registers A with the
         // template path given to the wizard.
         SwingUtilities.invokeAndWait(() -> {
            ((AbstractButton) find(wizard, AbstractButton.class, "Use default permissions"))
               .doClick();
            ((AbstractButton) find(wizard, AbstractButton.class, "Finish")).doClick();
         });
         assertEquals("/a.srt", RepletRegistry.getRegistry().getTemplate("A"));
      }
      finally {
         close.stop();
         SecurityEngine.clear();
         KeyRing.setDefaultKey(key);
      }
   }

   /**
    * Depth-first search that returns the first component of type in tree order, or null; when text
    * is given, the match is cast to AbstractButton and compared with its label, so text must only
    * be given for button types.
    */
   private static Component find(Component comp, Class type, String text) {
      if(type.isInstance(comp) &&
         (text == null || text.equals(((AbstractButton) comp).getText())))
      {
         return comp;
      }

      Component[] children = comp instanceof Container ?
         ((Container) comp).getComponents() : new Component[0];

      for(Component child : children) {
         Component found = find(child, type, text);

         if(found != null) {
            return found;
         }
      }

      return null;
   }
}
