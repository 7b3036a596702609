package fendato.sree.jbuilder;

import static org.junit.jupiter.api.Assertions.*;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.wizard.WizardManager;

import fendato.report.ButtonElement;
import fendato.report.CheckBoxElement;
import fendato.report.ReportSheet;
import fendato.report.design.DesignFrame;
import fendato.report.internal.DesignRuntime;
import fendato.report.jbuilder.JBReportTypeDialog;
import fendato.report.jbuilder.MenuAddin;
import fendato.report.jbuilder.StyleReportFileNode;
import fendato.sree.RepletRegistry;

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
    * template in the project, registered as a replet from the type dialog,
    * and the Insert menu's button and check box commands put those controls
    * into it in the designer, saved with the template and read back as them.
    */
   @Test
   void wizardRegistersATemplateAndInsertAddsFormControls() throws Exception {
      Browser browser = JBuilderHost.start(dir.toFile());

      try {
         assertEquals(0, WizardManager.getWizardActions().length);
         assertEquals(0, MenuAddin.GROUP_SR_Insert_Control.getActionCount());
         assertEquals(0, JBuilderMenu.GROUP_Edit.getActionCount());

         Thread user = new Thread(() -> {
            try {
               JBReportTypeDialog2 type = await(JBReportTypeDialog2.class);
               click(type, "Register as a Replet");
               click(type, "OK");
               SaveRepletFileDialog save = await(SaveRepletFileDialog.class);
               SwingUtilities.invokeAndWait(() ->
                  ((JTextField) find(save, JTextField.class, null)).setText("sales"));
               click(save, "Save");
               JBRegistrationDialog reg = await(JBRegistrationDialog.class);
               SwingUtilities.invokeAndWait(() ->
                  ((JTextField) find(reg, JTextField.class, null)).setText("Sales"));
               click(reg, "Finish");
            }
            catch(Throwable ex) {
               // close the dialogs the wizard waits in, so the test fails
               for(Window win : Window.getWindows()) {
                  win.dispose();
               }

               throw new RuntimeException(ex);
            }
         });

         user.start();
         JBuilderHost.newTemplate(browser);
         user.join(20000);

         File file = dir.resolve("sales.srt").toFile();

         assertTrue(file.isFile());
         assertTrue(browser.getActiveNode() instanceof StyleReportFileNode);
         assertEquals("/sales.srt", RepletRegistry.getRegistry().getTemplate("Sales"));

         JBuilderHost.insert(browser, "fendato.report.design.action.ButtonAction");

         assertTrue(DesignRuntime.getRuntime().getCurrentReport().getElement("Button1")
                    instanceof ButtonElement);

         JBuilderHost.insert(browser, "fendato.report.design.action.CheckBoxAction");
         JBuilderHost.save(browser);

         ReportSheet report = DesignFrame.open(file.getPath()).getReport();

         assertTrue(report.getElement("Button1") instanceof ButtonElement);
         assertTrue(report.getElement("CheckBox1") instanceof CheckBoxElement);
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
