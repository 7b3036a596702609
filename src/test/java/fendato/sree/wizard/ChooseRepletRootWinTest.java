/*
 * Makes two folders that each hold one XML file. It points a ChooseRepletRootWin at the first and
 * then at the second on the Swing event thread, and checks that the wizard model's replet file
 * list holds only the second folder's file.
 */
package fendato.sree.wizard;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.SreeEnv;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChooseRepletRootWinTest {
   @TempDir
   Path dir;

   /**
    * A replet root chosen again, after going back, gives the files of that
    * root alone.
    */
   @Test
   void filesOfTheRootChosenLast() throws Exception {
      Path one = Files.createDirectories(dir.resolve("one"));
      Path two = Files.createDirectories(dir.resolve("two"));
      Files.writeString(one.resolve("a.xml"), "a");
      Files.writeString(two.resolve("b.xml"), "b");
      WizardModel model = new WizardModel();
      // The shared replet.root setting is saved here and put back in finally, so these choices
      // leave it as it was.
      String root = SreeEnv.getProperty("replet.root");

      try {
         // invokeAndWait runs the window's whole life on the event thread and blocks until it is
         // done, so the model is only read afterwards.
         SwingUtilities.invokeAndWait(() -> {
            ChooseRepletRootWin win = new ChooseRepletRootWin(null, model);
            win.updateFile(one.toString());
            win.updateFile(two.toString());
            win.dispose();
         });
      }
      finally {
         SreeEnv.setProperty("replet.root", root);
      }

      assertEquals(1, model.getRepletFiles().size(), model.getRepletFiles().toString());
      assertEquals(two.resolve("b.xml").toFile(), model.getRepletFiles().get(0));
   }
}
