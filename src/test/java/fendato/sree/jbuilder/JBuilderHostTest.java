/*
 * Drives the JBuilder add-ins and the report dialogs as a user would, through a JBuilder host
 * started on a temp directory. The first test closes a replet wizard dialog through its window's
 * close event. The second test registers the template wizard and insert commands by hand. A
 * separate thread then answers the wizard's dialogs while the main thread waits in `newTemplate`.
 * After that the test inserts controls, saves, reopens the template and shows it in the viewer. It
 * clicks the painted controls with mouse events it builds itself and polls until a new page
 * appears. The `await`, `click`, `find` and `press` helpers find windows and components by type
 * and text, with polling bounded at 200 steps of 100 ms.
 */
package fendato.sree.jbuilder;

import static org.junit.jupiter.api.Assertions.*;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.wizard.WizardManager;

import fendato.report.ButtonElement;
import fendato.report.CheckBoxElement;
import fendato.report.Painter;
import fendato.report.PreviewPage;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.design.DesignFrame;
import fendato.report.design.action.ButtonAction;
import fendato.report.design.action.CheckBoxAction;
import fendato.report.design.action.DesignAction;
import fendato.report.internal.ButtonPainter;
import fendato.report.internal.CheckBoxPainter;
import fendato.report.internal.DesignRuntime;
import fendato.report.internal.PainterPaintable;
import fendato.report.jbuilder.BrowserActionWrapper;
import fendato.report.jbuilder.JBReportTypeDialog;
import fendato.report.jbuilder.MenuAddin;
import fendato.report.jbuilder.NewTemplateWizard;
import fendato.report.jbuilder.StyleReportFileNode;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SmartRepository;
import fendato.sree.viewer.ViewFrame;
import fendato.sree.viewer.Viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import jbuilder.JBuilderHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JBuilderHostTest {
   @TempDir
   Path dir;

   /**
    * Closing the replet wizard's dialog with the window's close control
    * cancels it, as its Cancel button does.
    */
   @Test
   void closingTheRepletDialogCancelsIt() throws Exception {
      NewRepletWizard.RepletWizardDialog dlg =
         new NewRepletWizard.RepletWizardDialog(new NewRepletWizard());
      // The timer fires on the event thread while show waits; it sends the closing event only once
      // the dialog is showing.
      Timer close = new Timer(100, e -> {
         if(dlg.isShowing()) {
            dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
         }
      });
      close.start();
      dlg.show();
      // Stopped once show returns, so no close event reaches a later dialog.
      close.stop();

      assertTrue(dlg.isDisposed());
   }

   /**
    * JBuilder starts the add-ins, which without an install key register
    * nothing, and the host then offers no wizard or command; behind that
    * check (registered as the add-ins do with a key) the New gallery's
    * template wizard makes a template in the project, registered as a replet
    * from the type dialog, and the Insert menu's button and check box
    * commands put those controls into it in the designer, saved with the
    * template; the viewer opens the registered template with its controls,
    * and the check box checked there is still checked on the page its
    * button brings.
    */
   @Test
   void wizardRegistersATemplateAndInsertAddsFormControls() throws Exception {
      Browser browser = JBuilderHost.start(dir.toFile());

      try {
         // With no install key, no wizard or insert command is registered, so both host calls
         // below report false.
         assertEquals(0, WizardManager.getWizardActions().length);
         assertEquals(0, MenuAddin.GROUP_SR_Insert_Control.getActionCount());
         assertEquals(0, JBuilderMenu.GROUP_Edit.getActionCount());
         assertFalse(JBuilderHost.newTemplate(browser));
         assertFalse(JBuilderHost.insert(browser, "Button"));

         // Registers the wizard and the Insert Control menu group as the add-ins would with a key.
         WizardManager.registerWizardAction(NewTemplateWizard.WIZARD_StyleReport);
         JBuilderMenu.GROUP_Edit.add(MenuAddin.GROUP_SR_Insert2);
         MenuAddin.GROUP_SR_Insert2.add(MenuAddin.GROUP_SR_Insert_Control);

         // Each design action is wrapped as a menu item in the Insert Control group, which the
         // host's insert looks up by its text.
         for(Class action : new Class[] {ButtonAction.class, CheckBoxAction.class}) {
            MenuAddin.GROUP_SR_Insert_Control.add(new BrowserActionWrapper(
               DesignAction.findAction(action), BrowserActionWrapper.MENU_ITEM));
         }

         // newTemplate does not return until the wizard's dialogs are answered, so this thread
         // plays the user meanwhile.
         Thread user = new Thread(() -> {
            try {
               JBReportTypeDialog2 type = await(JBReportTypeDialog2.class);
               click(type, "Register as a Replet");
               click(type, "OK");
               SaveRepletFileDialog save = await(SaveRepletFileDialog.class);
               // The field is filled on the event thread, and the Save click comes only after that
               // is done.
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
         assertTrue(JBuilderHost.newTemplate(browser));
         // Bounded wait, so a stuck thread cannot hang the test.
         user.join(20000);

         File file = dir.resolve("sales.srt").toFile();

         assertTrue(file.isFile());
         assertTrue(browser.getActiveNode() instanceof StyleReportFileNode);
         // The template is registered under the name given in the registration dialog, at a path
         // under the project directory.
         assertEquals("/sales.srt", RepletRegistry.getRegistry().getTemplate("Sales"));

         assertTrue(JBuilderHost.insert(browser, "Button"));

         // The insert lands in the report currently open in the designer, with the next free name,
         // Button1.
         assertTrue(DesignRuntime.getRuntime().getCurrentReport().getElement("Button1")
                    instanceof ButtonElement);

         assertTrue(JBuilderHost.insert(browser, "Check Box"));
         JBuilderHost.save(browser);

         // Reopened from disk, so the controls are shown to have been saved with the template.
         ReportSheet report = DesignFrame.open(file.getPath()).getReport();

         assertTrue(report.getElement("Button1") instanceof ButtonElement);
         assertTrue(report.getElement("CheckBox1") instanceof CheckBoxElement);

         // the viewer as the project's run starts it: the project is on its class path
         String classpath = System.getProperty("java.class.path");
         // Puts the project directory on the class path so the viewer can load the registered
         // template; it is restored once the page is shown.
         System.setProperty("java.class.path", classpath + File.pathSeparator + dir);
         Viewer viewer = new Viewer(new SmartRepository(SUtil.getRepletRepository()));
         viewer.pack();
         viewer.setVisible(true);
         ViewFrame[] frame = new ViewFrame[1];
         // Run on its own thread because the showReplet call blocks, and the one-slot array
         // carries its frame back to this thread.
         new Thread(() -> frame[0] = viewer.showReplet("Sales", new RepletRequest("create"))).
            start();
         PreviewPage shown = null;

         // Polls for up to 20 seconds until the frame shows a page; any showing message box fails
         // the test with its message.
         for(int i = 0; i < 200 && (shown == null || shown.getStylePage() == null); i++) {
            Thread.sleep(100);

            for(Window win : Window.getWindows()) {
               JOptionPane error = win.isShowing() ?
                  (JOptionPane) find(win, JOptionPane.class, null) : null;
               assertNull(error, () -> String.valueOf(error.getMessage()));
            }

            shown = frame[0] == null ? null :
               (PreviewPage) find(frame[0], PreviewPage.class, null);
         }

         System.setProperty("java.class.path", classpath);

         // a click on the check box shown checks it; the button submits the controls and
         // the report comes again
         StylePage page = shown.getStylePage();
         CheckBoxPainter check = (CheckBoxPainter) press(shown, CheckBoxPainter.class);
         // The empty task waits until the mouse event queued by press has been handled.
         SwingUtilities.invokeAndWait(() -> { });

         assertTrue(check.isSelected());
         press(shown, ButtonPainter.class);

         // Polls until the button's submit brings a new page object, again failing on any error
         // message box.
         for(int i = 0; i < 200 && shown.getStylePage() == page; i++) {
            Thread.sleep(100);

            for(Window win : Window.getWindows()) {
               JOptionPane error = win.isShowing() ?
                  (JOptionPane) find(win, JOptionPane.class, null) : null;
               assertNull(error, () -> String.valueOf(error.getMessage()));
            }
         }

         assertNotSame(page, shown.getStylePage());

         // the new page shows the check box as the user left it
         StylePage next = shown.getStylePage();

         // Takes the check box painter from the new page, since the old painter belongs to the old
         // page.
         for(int k = 0; k < next.getPaintableCount(); k++) {
            if(next.getPaintable(k) instanceof PainterPaintable &&
               ((PainterPaintable) next.getPaintable(k)).getPainter() instanceof CheckBoxPainter)
            {
               check = (CheckBoxPainter) ((PainterPaintable) next.getPaintable(k)).getPainter();
            }
         }

         assertTrue(check.isSelected());
      }
      finally {
         // Disposes all windows, so dialogs or viewers left open do not affect later tests.
         for(Window win : Window.getWindows()) {
            win.dispose();
         }
      }
   }

   /**
    * Press the control of a type shown on a page of the viewer.
    * @return its painter.
    */
   private static Painter press(PreviewPage view, Class type) {
      // Returns after the first matching painter, or null when the page has none of that type.
      StylePage page = view.getStylePage();

      for(int k = 0; k < page.getPaintableCount(); k++) {
         if(page.getPaintable(k) instanceof PainterPaintable &&
            type.isInstance(((PainterPaintable) page.getPaintable(k)).getPainter()))
         {
            Rectangle box = page.getPaintable(k).getBounds();
            // Bounds are relative to the printable area in points. Adding the margin times 72 and
            // 3 points to step inside the box, then scaling by zoom, gives view pixels. For
            // example, x 100, a 1 margin and zoom 1.0 give 100 + 72 + 3 = 175.
            int x = (int) ((box.x + ReportSheet.getPrinterMargin().left * 72 + 3) *
                           view.getZoom());
            int y = (int) ((box.y + ReportSheet.getPrinterMargin().top * 72 + 3) *
                           view.getZoom());
            // The press is queued on the event thread, so the caller must wait for the queue
            // before checking its effect.
            SwingUtilities.invokeLater(() -> view.dispatchEvent(new MouseEvent(view,
               MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false)));
            return ((PainterPaintable) page.getPaintable(k)).getPainter();
         }
      }

      return null;
   }

   /**
    * Checks every open window up to 200 times, 100 ms apart, about 20 seconds in all, before
    * failing.
    */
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

   /**
    * Searches depth first. A non-null text is compared as button text, so it must only be given
    * with a button type.
    */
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
