package fendato.sree.wizard;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.SreeEnv;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployToolTest {
   @TempDir
   Path dir;

   /**
    * The wizard started by DeployTool's main, walked step by step on a sree
    * home with a registry and a password file: its configuration files step
    * lists them, its last step names the WAR file given, and the WAR holds
    * them. Run again on the same home, it works on the home's settings: they
    * stay in the home's sree.properties and the second WAR holds the registry
    * too.
    */
   @Test
   void walksTheWizardToAWarWithTheHomesFiles() throws Exception {
      Path home = Files.createDirectories(dir.resolve("home"));
      Path replets = Files.createDirectories(dir.resolve("replets"));
      Files.writeString(home.resolve("sree.properties"),
         "replet.repository.file=$(sree.home)/repository.xml\n" +
         "security.password.file=$(sree.home)/passwd.xml\n" +
         "security.provider=fendato.sree.security.FileSecurityProvider\n");
      Files.writeString(home.resolve("repository.xml"), "<Registry></Registry>\n");
      Files.writeString(home.resolve("passwd.xml"), "<passwords></passwords>\n");
      Files.writeString(replets.resolve("data.txt"), "data\n");
      File war = dir.resolve("made.war").toFile();
      String[] steps = walk(home, replets, war);

      assertTrue(steps[0].contains("/repository.xml"), steps[0]);
      assertTrue(steps[0].contains("/passwd.xml"), steps[0]);
      assertTrue(steps[1].contains(war.getPath()), steps[1]);

      try(JarFile jar = new JarFile(war)) {
         assertNotNull(jar.getEntry("WEB-INF/classes/repository.xml"));
         assertNotNull(jar.getEntry("WEB-INF/classes/passwd.xml"));
      }

      File again = dir.resolve("again.war").toFile();
      walk(home, replets, again);
      String props = Files.readString(home.resolve("sree.properties"));

      assertTrue(props.contains("security.provider=fendato.sree.security.FileSecurityProvider"),
                 props);

      try(JarFile jar = new JarFile(again)) {
         assertNotNull(jar.getEntry("WEB-INF/classes/repository.xml"));
      }
   }

   /**
    * The replets step stays on screen when its replet jar can't be made.
    */
   @Test
   void failedRepletJarKeepsTheRepletsStep() throws Exception {
      Path data = Files.writeString(dir.resolve("data.txt"), "data\n");
      WizardModel model = new WizardModel();
      model.setRepletRoot(dir.toString());
      Timer ok = new Timer(100, e -> {
         for(Window win : Window.getWindows()) {
            List panes = win.isShowing() ? collect(win, JOptionPane.class) : List.of();

            if(!panes.isEmpty()) {
               ((JButton) collect((Container) panes.get(0), JButton.class).get(0)).doClick();
            }
         }
      });
      ok.start();

      try {
         // the file twice, once with a trailing slash: the jar gets one entry twice
         assertTrue(new HandleRepletWin(null, model).updateFile(data + "\n" + data + "/"));
      }
      finally {
         ok.stop();
         SreeEnv.clear();
      }
   }

   /**
    * Walk the wizard of DeployTool's main to the end, where it ends the
    * program (the exit is caught here).
    * @return the configuration files listed and the last step's message.
    */
   private String[] walk(Path home, Path replets, File war) throws Exception {
      String userHome = System.getProperty("user.home");
      System.setProperty("user.home", dir.toString());

      Thread main = new Thread(() -> DeployTool.main(new String[0]));
      main.setDaemon(true);
      boolean[] exited = {false};
      System.setSecurityManager(new SecurityManager() {
         public void checkPermission(Permission perm) {
         }

         public void checkExit(int status) {
            exited[0] = true;
            throw new ThreadDeath();
         }
      });
      main.start();

      Set<Window> handled = new HashSet<>();
      String classFiles = null;
      String creating = null;
      boolean made = false;

      try {
         for(int i = 0; i < 600 && !made; i++) {
            Thread.sleep(100);

            for(Window win : Window.getWindows()) {
               if(!(win instanceof JDialog) || !win.isShowing() || handled.contains(win)) {
                  continue;
               }

               handled.add(win);
               List panes = collect(win, JOptionPane.class);

               if(!panes.isEmpty()) {
                  JOptionPane pane = (JOptionPane) panes.get(0);
                  made = String.valueOf(pane.getMessage()).contains("successfully created");

                  if(pane.getWantsInput()) {
                     SwingUtilities.invokeAndWait(() -> ((JTextField) collect(
                        pane, JTextField.class).get(0)).setText(war.getPath()));
                  }

                  click((JButton) collect(pane, JButton.class).get(0));
                  continue;
               }

               WizardCore step = (WizardCore) win;
               String value = step instanceof ChooseCacheRootWin ? dir.toString() :
                  step instanceof ChooseSreeHomeWin ? home.toString() :
                  step instanceof ChooseRepletRootWin ? replets.toString() : null;

               if(value != null) {
                  SwingUtilities.invokeAndWait(() -> step.text.setText(value));
               }

               if(step instanceof ChooseClassWin) {
                  classFiles = step.text.getText();
               }

               if(step instanceof CreateWarWin) {
                  for(Object label : collect(step, JLabel.class)) {
                     if(String.valueOf(((JLabel) label).getText()).startsWith("Creating")) {
                        creating = ((JLabel) label).getText();
                     }
                  }
               }
               else {
                  click(step.nextB);
               }
            }
         }

         for(int i = 0; i < 100 && !exited[0]; i++) {
            Thread.sleep(100);
         }
      }
      finally {
         System.setSecurityManager(null);
         System.setProperty("user.home", userHome);
         // stop watching the home's settings, which the temporary folder's removal
         // would otherwise reload into the next test's environment
         SreeEnv.clear();

         for(Window win : Window.getWindows()) {
            win.dispose();
         }
      }

      assertTrue(made, "the wizard did not finish");
      assertTrue(exited[0], "the wizard did not end the program");
      return new String[] {classFiles, creating};
   }

   private static void click(JButton button) {
      // a step's Next may open a modal message, so it is pressed later
      SwingUtilities.invokeLater(() -> button.doClick());
   }

   private static List collect(Container cont, Class type) {
      List list = new ArrayList();

      for(Component comp : cont.getComponents()) {
         if(type.isInstance(comp)) {
            list.add(comp);
         }

         if(comp instanceof Container) {
            list.addAll(collect((Container) comp, type));
         }
      }

      return list;
   }
}
