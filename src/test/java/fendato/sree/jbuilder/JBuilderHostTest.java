package fendato.sree.jbuilder;

import static org.junit.jupiter.api.Assertions.*;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.wizard.WizardManager;

import fendato.report.ButtonElement;
import fendato.report.design.DesignFrame;
import fendato.report.internal.DesignRuntime;
import fendato.report.jbuilder.JBReportTypeDialog;
import fendato.report.jbuilder.MenuAddin;
import fendato.report.jbuilder.StyleReportFileNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jbuilder.JBuilderHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JBuilderHostTest {
   @TempDir
   Path dir;

   /**
    * JBuilder starts the add-ins, which without an install key register
    * nothing; behind that check the New gallery's template wizard makes a
    * template in the project, and the Insert menu's button command puts a
    * button into it in the designer, saved with the template.
    */
   @Test
   void wizardMakesATemplateAndInsertAddsAButton() throws Exception {
      Browser browser = JBuilderHost.start(dir.toFile());

      try {
         assertEquals(0, WizardManager.getWizardActions().length);
         assertEquals(0, MenuAddin.GROUP_SR_Insert_Control.getActionCount());
         assertEquals(0, JBuilderMenu.GROUP_Edit.getActionCount());

         Thread user = new Thread(() -> {
            try {
               click(await(JBReportTypeDialog2.class), "OK");
               SaveRepletFileDialog save = await(SaveRepletFileDialog.class);
               SwingUtilities.invokeAndWait(() ->
                  ((JTextField) find(save, JTextField.class, null)).setText("sales"));
               click(save, "Save");
            }
            catch(Exception ex) {
               throw new RuntimeException(ex);
            }
         });

         user.start();
         JBuilderHost.newTemplate(browser);
         user.join(20000);

         File file = dir.resolve("sales.srt").toFile();

         assertTrue(file.isFile());
         assertTrue(browser.getActiveNode() instanceof StyleReportFileNode);

         JBuilderHost.insert(browser, "fendato.report.design.action.ButtonAction");

         assertTrue(DesignRuntime.getRuntime().getCurrentReport().getElement("Button1")
                    instanceof ButtonElement);

         JBuilderHost.save(browser);

         assertNotNull(DesignFrame.open(file.getPath()).getReport().getElement("Button1"));
      }
      finally {
         for(Window win : Window.getWindows()) {
            win.dispose();
         }
      }
   }

   private static <T extends Window> T await(Class<T> type) throws InterruptedException {
      for(int i = 0; i < 200; i++) {
         for(Window win : Window.getWindows()) {
            if(type.isInstance(win) && win.isShowing()) {
               return type.cast(win);
            }
         }

         Thread.sleep(100);
      }

      throw new AssertionError("no " + type.getSimpleName());
   }

   private static void click(Window win, String text) throws Exception {
      SwingUtilities.invokeAndWait(() ->
         ((AbstractButton) find(win, AbstractButton.class, text)).doClick());
   }

   private static Component find(Container cont, Class type, String text) {
      for(Component comp : cont.getComponents()) {
         if(type.isInstance(comp) && (text == null ||
            text.equals(((AbstractButton) comp).getText())))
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
}
