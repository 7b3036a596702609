/*
 * Drives the Swing report viewer against replets registered in a temp home. It covers opening a
 * report by name through its parameter dialog, a child JVM started with -home and -replet, paging
 * of a long table, printing and saving the current page from the File menu, HTML export, an error
 * shown in a message, and logins with the file security provider. The replets are the nested
 * classes, registered by class name; register clears the registry and the replet repository before
 * adding one entry. Dialogs are found by polling Window.getWindows() every 100 ms and are driven
 * on the event thread. Settings, system properties and the security provider are reset in finally
 * blocks, because the JVM and its environment are shared across tests.
 */
package fendato.sree.viewer;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.StylePage;
import fendato.report.lens.DefaultTableLens;
import fendato.sree.BasicReplet;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SmartRepository;
import fendato.sree.security.FSUser;
import fendato.sree.security.FileSecurityProvider;
import fendato.sree.security.SecurityEngine;
import fendato.util.Catalog;
import fendato.util.KeyRing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.awt.Dialog;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import printer.PrintedText;

class ViewerTest {
   /**
    * The home is static, so one directory serves every test, including the child process.
    */
   @TempDir
   static Path home;

   /**
    * A replet of the test: a table long enough to flow over several pages.
    */
   public static class LongReplet extends BasicReplet {
      public ReportSheet createReport(RepletRequest req) {
         // 201 rows, row0 to row200, are enough for more than one page; the print test checks both
         // ends.
         DefaultTableLens lens = new DefaultTableLens(201, 1);

         for(int r = 0; r < 201; r++) {
            lens.setObject(r, 0, "row" + r);
         }

         StyleSheet report = new StyleSheet();
         report.addText("Rows");
         report.addTable(lens);
         return report;
      }
   }

   /**
    * A replet that asks for a date when it is created.
    */
   public static class DatedReplet extends LongReplet {
      public void init(RepletRequest req) throws RepletException {
         // After the base init, a create parameter set with a date field defaulting to now is
         // added; this is what makes opening by name show a parameter dialog.
         super.init(req);
         RepletParameters params = new RepletParameters("create");
         params.addDate("when", new Date());
         addRepletParameters(params);
      }
   }

   /**
    * A replet that marks, in the home folder, that the viewer created it.
    */
   public static class MarkReplet extends LongReplet {
      public ReportSheet createReport(RepletRequest req) {
         try {
            // The marker goes into the directory of the sree.home system property, and the test
            // waits for it in its own home, so that property has to name the home given with
            // -home; createFile fails if the marker is already there.
            Files.createFile(Paths.get(System.getProperty("sree.home"), "opened"));
         }
         catch(Exception ex) {
            throw new RuntimeException(ex);
         }

         return super.createReport(req);
      }
   }

   /**
    * A report opened by name asks for its parameters in the viewer's dialog
    * (with the date format of the report, not yet created); its OK runs the
    * report with them.
    */
   @Test
   void opensAReportByNameThroughItsParameterDialog() throws Exception {
      Viewer viewer = startViewer("Dated", DatedReplet.class);

      try {
         ViewFrame[] frame = new ViewFrame[1];
         // showReplet does not return until the dialog is answered, so it runs on its own thread
         // and hands its frame back through the array.
         Thread open = new Thread(() -> frame[0] = viewer.showReplet("Dated", null));
         open.start();
         JButton ok = null;

         // Polls up to 200 times at 100 ms (20 s) for a showing JDialog with an OK button labelled
         // in the catalog's language.
         for(int i = 0; i < 200 && ok == null; i++) {
            Thread.sleep(100);

            for(Window win : Window.getWindows()) {
               if(win instanceof JDialog && win.isShowing()) {
                  ok = findButton(win, Catalog.getCatalog().getString("OK"));
               }
            }
         }

         assertNotNull(ok);
         SwingUtilities.invokeAndWait(ok::doClick);
         // The join has a 20 s limit, so an open that hangs ends at the null check below instead
         // of stalling the run.
         open.join(20000);

         assertNotNull(frame[0]);

         // Pages arrive in the background; this waits up to 20 s for more than one.
         for(int i = 0; i < 200 && frame[0].getPageCount() <= 1; i++) {
            Thread.sleep(100);
         }

         assertTrue(frame[0].getPageCount() > 1, "pages: " + frame[0].getPageCount());
      }
      finally {
         viewer.dispose();
      }
   }

   /**
    * The viewer started with -home and -replet opens the report registered in
    * that home.
    */
   @Test
   void opensTheReportOfTheHomeGivenAtItsStart() throws Exception {
      // The registration is saved in the home, so the new process reads it from there.
      register("Mark", MarkReplet.class);
      // The child uses the same java binary and class path as this JVM; its output and errors go
      // to out.txt, which is shown if the marker never appears.
      Process proc = new ProcessBuilder(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-cp", System.getProperty("java.class.path"), Viewer.class.getName(),
         "-home", home.toString(), "-replet", "Mark")
         .redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();

      try {
         // Waits up to 300 polls of 100 ms (30 s) for the marker.
         for(int i = 0; i < 300 && !Files.exists(home.resolve("opened")); i++) {
            Thread.sleep(100);
         }

         assertTrue(Files.exists(home.resolve("opened")),
                    new String(Files.readAllBytes(home.resolve("out.txt"))));
      }
      finally {
         // The process is destroyed, then waited on for up to 20 s before the next test.
         proc.destroy();
         proc.waitFor(20, TimeUnit.SECONDS);
      }
   }

   /**
    * Registers the replet, then builds and shows a Viewer over a SmartRepository around the replet
    * repository; the caller must dispose it.
    */
   private static Viewer startViewer(String name, Class<?> replet) throws Exception {
      register(name, replet);
      Viewer viewer = new Viewer(new SmartRepository(SUtil.getRepletRepository()));
      viewer.pack();
      viewer.setVisible(true);
      return viewer;
   }

   private static void register(String name, Class<?> replet) throws Exception {
      // The home is set before clearing, so the registry and repository built next belong to this
      // home.
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      SUtil.clearRepletRepository();

      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register(name, replet.getName(), null, null, null, null, null);
      reg.save();
   }

   /**
    * Depth-first search for a JButton with exactly this text; returns the first match or null.
    */
   private static JButton findButton(Container parent, String text) {
      for(Component comp : parent.getComponents()) {
         if(comp instanceof JButton && text.equals(((JButton) comp).getText())) {
            return (JButton) comp;
         }
         else if(comp instanceof Container) {
            JButton button = findButton((Container) comp, text);

            if(button != null) {
               return button;
            }
         }
      }

      return null;
   }

   /**
    * The desktop viewer over the in-process engine opens a registered replet
    * in a frame of its desktop, which loads the pages from the engine.
    */
   @Test
   void opensARepletInAFrame() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      SUtil.clearRepletRepository();

      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Rows", LongReplet.class.getName(), null, null, null, null, null);
      reg.save();

      Viewer viewer = new Viewer(new SmartRepository(SUtil.getRepletRepository()));

      try {
         viewer.pack();
         viewer.setVisible(true);

         ViewFrame frame = viewer.showReplet("Rows", new RepletRequest("create"));

         assertNotNull(frame);

         // the replet is generated in the background; the frame gets its id and pages then
         for(int i = 0; i < 200 && (frame.getRepletID() == null ||
                                     frame.getPageCount() <= 1); i++)
         {
            Thread.sleep(100);
         }

         assertNotNull(frame.getRepletID());
         assertTrue(frame.getPageCount() > 1, "pages: " + frame.getPageCount());

         // The first page must already hold something painted.
         Enumeration pages = frame.getStylePages();

         assertTrue(((StylePage) pages.nextElement()).getPaintableCount() > 0);
      }
      finally {
         viewer.dispose();
      }
   }

   /**
    * File &gt; Print of the viewer prints the report of its frame after the
    * print dialog, here on the stand-in printer, whose file then holds the
    * rows of the report.
    */
   @Test
   void printsTheReportFromTheFileMenu() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      SUtil.clearRepletRepository();

      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Rows", LongReplet.class.getName(), null, null, null, null, null);
      reg.save();

      Path paper = home.resolve("viewer.ps");
      // This property names the file that PrintedText reads back below; it is cleared in finally.
      System.setProperty("printer.file", paper.toString());
      Viewer viewer = new Viewer(new SmartRepository(SUtil.getRepletRepository()));

      try {
         viewer.pack();
         viewer.setVisible(true);

         ViewFrame frame = viewer.showReplet("Rows", new RepletRequest("create"));

         // Only the replet id is awaited before printing, not the page count.
         for(int i = 0; i < 200 && frame.getRepletID() == null; i++) {
            Thread.sleep(100);
         }

         JMenu file = viewer.getJMenuBar().getMenu(0);
         // A JMenu keeps its items in its popup menu, so the search starts there.
         AbstractButton print = button(file.getPopupMenu(), "Print");
         // invokeLater is used because the click opens a modal print dialog, and the call would
         // not return until that dialog closed.
         SwingUtilities.invokeLater(print::doClick);

         // the print dialog of the job: its Print button starts the job
         AbstractButton ok = null;

         for(int i = 0; i < 300 && ok == null; i++) {
            Thread.sleep(100);

            for(Window w : Window.getWindows()) {
               if(w instanceof Dialog && w.isShowing()) {
                  // The loop does not stop at a match, so the last showing dialog with a Print
                  // button wins.
                  ok = button((Container) w, "Print");
               }
            }
         }

         assertNotNull(ok, "no print dialog");
         SwingUtilities.invokeLater(ok::doClick);

         String text = PrintedText.read(paper);

         // The title and the first and last rows must all be in the printed text, so the whole
         // report went out.
         assertTrue(text.contains("Rows") && text.contains("row0") && text.contains("row200"),
                    text);
      }
      finally {
         System.clearProperty("printer.file");
         viewer.dispose();
      }
   }

   /**
    * File &gt; Save PDF with Current Page saves the page shown (the first),
    * and File &gt; Server Print with Current Page prints it.
    */
   @Test
   void savesAndPrintsTheCurrentPage() throws Exception {
      Path pdf = home.resolve("shown.pdf");
      Path paper = home.resolve("shown.ps");
      // Uncompressed text lets the PDF be searched for "(row0) Tj".
      SreeEnv.setProperty("pdf.compress.text", "false");
      // With a printer configured, Server Print has to be visible, as asserted below.
      SreeEnv.setProperty("replet.repository.printers", "Postscript output");
      System.setProperty("printer.file", paper.toString());
      Viewer viewer = startViewer("Rows", LongReplet.class);
      // saved in the home's settings too, which a change seen in the settings of another test's
      // home reloads
      SreeEnv.save();

      try {
         ViewFrame frame = viewer.showReplet("Rows", new RepletRequest("create"));

         for(int i = 0; i < 200 && (frame.getRepletID() == null ||
                                     frame.getPageCount() <= 1); i++)
         {
            Thread.sleep(100);
         }

         // Page 1 is current, so Current Page has to mean the first page.
         assertEquals(1, frame.getCurrentPage());
         JMenu file = viewer.getJMenuBar().getMenu(0);
         SwingUtilities.invokeLater(button(file.getPopupMenu(), "Save PDF...")::doClick);
         // await returns the dialog that holds a JFileChooser, and find pulls the chooser out of
         // it.
         JFileChooser save = (JFileChooser) find(await(JFileChooser.class, null),
                                                 JFileChooser.class);
         SwingUtilities.invokeAndWait(() -> {
            button(save, "Current Page").doClick();
            save.setSelectedFile(pdf.toFile());
            save.approveSelection();
         });

         String text = "";

         // The PDF is written in the background; polling stops once the %%EOF trailer shows.
         for(int i = 0; i < 200 && !text.contains("%%EOF"); i++) {
            Thread.sleep(100);
            text = Files.exists(pdf) ? Files.readString(pdf, StandardCharsets.ISO_8859_1) : "";
         }

         // pdf.output.ascii is not set and defaults to false, so the text is not in hex
         assertTrue(text.contains("/Count 1"));
         // "/Count 1" means one page, and "(row0) Tj" shows it is the first.
         assertTrue(text.contains("(row0) Tj"), "not the page shown");

         AbstractButton print = button(file.getPopupMenu(), "Server Print");

         assertTrue(print.isVisible());
         SwingUtilities.invokeLater(print::doClick);
         // Server Print opens a DefaultRequestDialog, whose Current Page button is chosen before
         // OK.
         Window dlg = await(DefaultRequestDialog.class, null);
         SwingUtilities.invokeAndWait(() -> button((Container) dlg, "Current Page").doClick());
         SwingUtilities.invokeAndWait(() -> button((Container) dlg, "OK").doClick());
         String printed = PrintedText.read(paper);

         // row0 without row200 means only the first page was printed.
         assertTrue(printed.contains("row0") && !printed.contains("row200"), printed);
      }
      finally {
         // Compression is turned back on, and no printer is left configured.
         SreeEnv.setProperty("pdf.compress.text", "true");
         SreeEnv.setProperty("replet.repository.printers", "");
         System.clearProperty("printer.file");
         viewer.dispose();
      }
   }

   /**
    * A replet of the test whose report can't be made.
    */
   public static class FailingReplet extends BasicReplet {
      public ReportSheet createReport(RepletRequest req) throws RepletException {
         throw new RepletException("no sales data today");
      }
   }

   /**
    * A report that fails to generate says so in a message, and the message
    * is the error.
    */
   @Test
   void aReportThatFailsToGenerateSaysSo() throws Exception {
      Viewer viewer = startViewer("Failing", FailingReplet.class);

      try {
         viewer.showReplet("Failing", new RepletRequest("create"));
         // The error is awaited as a dialog holding a JOptionPane, and its message must carry the
         // replet's exception text.
         Window msg = await(JOptionPane.class, null);
         JOptionPane pane = (JOptionPane) find(msg, JOptionPane.class);

         assertTrue(String.valueOf(pane.getMessage()).contains("no sales data today"),
                    String.valueOf(pane.getMessage()));
         SwingUtilities.invokeAndWait(() -> button((Container) msg, "OK").doClick());
      }
      finally {
         viewer.dispose();
      }
   }

   /**
    * A replet of the test: a text that wraps over lines.
    */
   public static class WrappedReplet extends BasicReplet {
      public ReportSheet createReport(RepletRequest req) {
         StyleSheet report = new StyleSheet();
         // The sentence is long enough to wrap over several lines in the report.
         report.addText("Quarterly sales of the eastern region rose by a tenth, " +
            "while the western region kept its figures of the year before " +
            "and the northern region opened three new stores in the spring.");
         return report;
      }
   }

   /**
    * File &gt; Export as HTML writes the lines of a wrapped text with line
    * breaks between them.
    */
   @Test
   void exportsAWrappedTextAsHTML() throws Exception {
      Viewer viewer = startViewer("Wrapped", WrappedReplet.class);
      Path html = home.resolve("wrapped.html");

      try {
         ViewFrame frame = viewer.showReplet("Wrapped", new RepletRequest("create"));

         for(int i = 0; i < 200 && frame.getRepletID() == null; i++) {
            Thread.sleep(100);
         }

         JMenu file = viewer.getJMenuBar().getMenu(0);
         SwingUtilities.invokeLater(button(file.getPopupMenu(), "Export...")::doClick);
         Window dlg = await(ExportDialog.class, null);
         JFileChooser chooser = (JFileChooser) find(dlg, JFileChooser.class);
         SwingUtilities.invokeAndWait(() -> {
            // the file type, below the file chooser
            ((JComboBox) find((Container) ((JDialog) dlg).getContentPane().getComponent(1),
                              JComboBox.class)).setSelectedItem("HTML");
            chooser.setSelectedFile(html.toFile());
            chooser.approveSelection();
         });

         String text = "";

         // Export runs in the background; polling stops at the closing </html>.
         for(int i = 0; i < 200 && !text.contains("</html>"); i++) {
            Thread.sleep(100);
            text = Files.exists(html) ? Files.readString(html) : "";
         }

         // The wrapped lines must be joined by <br>, and the text must hold no backslash.
         assertTrue(text.contains("<br>") && !text.contains("\\"), text);
      }
      finally {
         viewer.dispose();
      }
   }

   /**
    * With the file security on, the viewer asks for a login when it opens
    * the repository; after File &gt; Logout, File &gt; Login logs the user in
    * again and offers Logout at once (Logout names no user while logged out).
    */
   @Test
   void loginFromTheFileMenuOffersLogout() throws Exception {
      register("Rows", LongReplet.class);
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      // The engine is cleared after the provider is set, so getSecurity() builds the file provider
      // that ann is added to.
      SecurityEngine.clear();
      FSUser ann = new FSUser("ann");
      // The stored password is SUtil.hash of the plain text, and the plain text is what the login
      // form gets.
      ann.setPassword(SUtil.hash("secret"));
      ann.setRoles(new String[] {"Everyone"});
      SUtil.getEditableAuthenticationProvider(
         SecurityEngine.getSecurity().getSecurityProvider()).addUser(ann);
      Viewer viewer = new Viewer(new SmartRepository(SUtil.getRepletRepository()));

      try {
         viewer.pack();
         viewer.setVisible(true);
         JMenu file = viewer.getJMenuBar().getMenu(0);
         AbstractButton login = button(file.getPopupMenu(), "Login");
         AbstractButton logout = button(file.getPopupMenu(), "Logout");

         // openRepository runs on its own thread because it waits while the login dialog is
         // answered.
         new Thread(viewer::openRepository).start();
         login("ann", "secret");
         Window open = await(TreeDialog.class, null);
         SwingUtilities.invokeAndWait(() -> button((Container) open, "Cancel").doClick());
         // With a null type, await returns once Logout is enabled, which means the login took
         // effect.
         await(null, logout);

         SwingUtilities.invokeLater(logout::doClick);
         // Logout asks for confirmation before logging out.
         Window confirm = await(JOptionPane.class, null);
         SwingUtilities.invokeAndWait(() -> button((Container) confirm, "OK").doClick());
         await(null, login);

         // Once logged out, Logout is disabled and its text names no user.
         assertFalse(logout.isEnabled());
         assertEquals("Logout", logout.getText());
         SwingUtilities.invokeLater(login::doClick);
         login("ann", "secret");

         // The principal is set in the background; polling waits up to 10 s.
         for(int i = 0; i < 100 && viewer.getPrincipal() == null; i++) {
            Thread.sleep(100);
         }

         assertEquals("ann", viewer.getPrincipal().getName());
         // An empty invokeAndWait returns only after the events queued before it have run, so menu
         // changes made on the event thread are visible to the asserts.
         SwingUtilities.invokeAndWait(() -> { });
         assertTrue(logout.isEnabled());
         assertFalse(login.isEnabled());
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
         viewer.dispose();
      }
   }

   /**
    * With a partial locale among the locales offered, the login picked with
    * the combo's empty slot of that locale still logs the user in.
    */
   @Test
   void loginWithTheSlotOfAPartialLocale() throws Exception {
      register("Rows", LongReplet.class);
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      // Two locales are offered, and index 1 of the login form's combo is the slot this test
      // picks.
      SreeEnv.setProperty("locale.available", "en:de_DE");
      // saved in the home's settings too, which a change seen in the settings of another test's
      // home reloads
      SreeEnv.save();
      SecurityEngine.clear();
      FSUser bob = new FSUser("bob");
      bob.setPassword(SUtil.hash("secret"));
      bob.setRoles(new String[] {"Everyone"});
      SUtil.getEditableAuthenticationProvider(
         SecurityEngine.getSecurity().getSecurityProvider()).addUser(bob);
      Viewer viewer = new Viewer(new SmartRepository(SUtil.getRepletRepository()));

      try {
         viewer.pack();
         viewer.setVisible(true);
         new Thread(viewer::openRepository).start();
         Window form = await(JPasswordField.class, null);
         SwingUtilities.invokeAndWait(
            () -> ((JComboBox) find(form, JComboBox.class)).setSelectedIndex(1));
         login("bob", "secret");
         Window open = await(TreeDialog.class, null);
         SwingUtilities.invokeAndWait(() -> button((Container) open, "Cancel").doClick());

         assertEquals("bob", viewer.getPrincipal().getName());
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SreeEnv.setProperty("locale.available", "");
         // The settings are saved again, so the cleared values are also on disk.
         SreeEnv.save();
         SecurityEngine.clear();
         viewer.dispose();
      }
   }

   /**
    * Wait for a dialog holding a component of a type, or for a menu item
    * to be enabled.
    */
   private static Window await(Class type, AbstractButton item) throws Exception {
      // Up to 200 polls of 100 ms; the menu item is checked first, and await returns null as soon
      // as it is enabled.
      for(int i = 0; i < 200; i++) {
         if(item != null && item.isEnabled()) {
            return null;
         }

         for(Window w : Window.getWindows()) {
            // A match is a showing Dialog that is of the type itself or holds a component of that
            // type.
            if(type != null && w instanceof Dialog && w.isShowing() &&
               (type.isInstance(w) || find(w, type) != null))
            {
               return w;
            }
         }

         Thread.sleep(100);
      }

      // If nothing shows within 20 s, the error names the type, or the item's text when no type is
      // given.
      throw new AssertionError("not shown: " + (type != null ? type : item.getText()));
   }

   /**
    * Log in on the viewer's login dialog.
    */
   private static void login(String user, String password) throws Exception {
      // find takes the first match in component order, and a JPasswordField is itself a
      // JTextField, so the user-name field has to come before the password field.
      Window form = await(JPasswordField.class, null);

      SwingUtilities.invokeAndWait(() -> {
         ((JTextField) find(form, JTextField.class)).setText(user);
         ((JPasswordField) find(form, JPasswordField.class)).setText(password);
         button((Container) form, "OK").doClick();
      });
   }

   /**
    * Depth-first search over the children only; returns the first instance of the type, or null
    * when there is none.
    */
   private static Component find(Container parent, Class type) {
      for(Component comp : parent.getComponents()) {
         Component found = type.isInstance(comp) ? comp : comp instanceof Container ?
            find((Container) comp, type) : null;

         if(found != null) {
            return found;
         }
      }

      return null;
   }

   /**
    * Like findButton, but it matches any AbstractButton, menu items included, and also searches
    * inside a button whose text does not match.
    */
   private static AbstractButton button(Container pane, String text) {
      for(Component comp : pane.getComponents()) {
         if(comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText())) {
            return (AbstractButton) comp;
         }

         AbstractButton found = comp instanceof Container ?
            button((Container) comp, text) : null;

         if(found != null) {
            return found;
         }
      }

      return null;
   }
}
