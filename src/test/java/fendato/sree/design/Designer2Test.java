/*
 * Drives the designer end to end: each test writes a StyleSheet template with the Builder into one
 * shared temporary folder, starts a Designer2 window, opens the template and then checks the
 * design frame, the design runtime or the preview windows in the designer's desktop pane. Preview
 * generation runs in the background, so the preview tests poll the desktop's internal frames every
 * 100 ms for up to 200 rounds rather than asserting at once. The helpers at the end walk Swing
 * component trees: collect gathers every component of a type, and click sends a press and release
 * to a tree row found by its label. Every test disposes its designer in a finally block, so no
 * window outlives its test.
 */
package fendato.sree.design;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.PreviewPage;
import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.StyleSheet;
import fendato.report.TextElement;
import fendato.report.design.DesignFrame;
import fendato.report.design.binding.BindingDialog;
import fendato.report.internal.BindableElement;
import fendato.report.internal.DesignRuntime;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.io.Builder;
import fendato.report.lens.DefaultTableLens;
import fendato.sree.RepletRequest;
import fendato.sree.viewer.ViewFrame;
import fendato.uql.XFactory;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.widget.STree;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Designer2Test {
   /**
    * Static, so one folder serves all tests of the class; the tests keep apart by using different
    * file names in it.
    */
   @TempDir
   static Path home;

   /**
    * The designer started as Designer2.main starts it (behind its licence
    * check) opens a template in a window of its own, which the design
    * runtime then answers for, and saves it back as a template.
    */
   @Test
   void opensAndSavesATemplate() throws Exception {
      // The property is set before the designer is built, so the user registry directory it names
      // is the temporary folder.
      System.setProperty("user.registry.directory", home.toString());

      StyleSheet report = new StyleSheet();
      // addText returns a handle that getElement resolves; the element's ID is kept so the same
      // text can be looked up again in the opened report and in the saved copy.
      String id = report.getElement(report.addText("Quarterly Sales")).getID();

      File file = home.resolve("sales.srt").toFile();

      try(OutputStream out = new FileOutputStream(file)) {
         // Builder type 1 writes every template in these tests, and the designer then reads the
         // file back from disk.
         Builder.getBuilder(1, out).write(report);
      }

      Designer2 designer = new Designer2();

      try {
         // The designer is initialised, packed and shown before open is called, the same order
         // used in every test here.
         designer.init();
         designer.pack();
         designer.setVisible(true);

         // open returns the design frame it created for the path; the checks below expect it to be
         // the current frame and to take the bare file name as its title.
         DesignFrame frame = designer.open(file.getPath());

         assertNotNull(frame);
         assertEquals("sales.srt", frame.getTitle());
         assertSame(frame, designer.getCurrentFrame());

         // The runtime is reached through a static getter, and the test expects it to report the
         // very sheet object the frame holds and the path that was opened.
         DesignRuntime runtime = DesignRuntime.getRuntime();
         ReportSheet opened = runtime.getCurrentReport();

         assertSame(frame.getReport(), opened);
         assertEquals(file.getPath(), runtime.getFileName());
         assertEquals("Quarterly Sales", ((TextElement) opened.getElement(id)).getText());

         File copy = home.resolve("copy.srt").toFile();
         // Marking the frame changed first lets the assertion below show that save clears the
         // flag, not that it was false all along.
         frame.setChanged(true);
         frame.save(copy.getPath());

         assertFalse(frame.isChanged());
         assertEquals("copy.srt", frame.getTitle());
         // The copy is read back through the static DesignFrame.open, apart from the designer, and
         // finding the text under the original ID shows that element IDs survive the save.
         assertEquals("Quarterly Sales", ((TextElement) DesignFrame.open(copy.getPath()).
            getReport().getElement(id)).getText());
      }
      finally {
         designer.dispose();
      }
   }
   /**
    * Preview in the designer runs the template through the analytic engine
    * and shows its pages in a preview window beside the template's.
    */
   @Test
   void previewShowsTheTemplatePages() throws Exception {
      System.setProperty("user.registry.directory", home.toString());

      StyleSheet report = new StyleSheet();
      // 201 rows of one column make the table long enough to flow over more than one page, which
      // the final assertion needs.
      DefaultTableLens lens = new DefaultTableLens(201, 1);

      for(int r = 0; r < 201; r++) {
         lens.setObject(r, 0, "row" + r);
      }

      report.addTable(lens);

      File file = home.resolve("rows.srt").toFile();

      try(OutputStream out = new FileOutputStream(file)) {
         Builder.getBuilder(1, out).write(report);
      }

      Designer2 designer = new Designer2();

      try {
         designer.init();
         designer.pack();
         designer.setVisible(true);
         designer.open(file.getPath());

         // Items are matched by their text rather than by index; JMenu.getItem gives null for a
         // separator, hence the null check.
         JMenu menu = designer.getJMenuBar().getMenu(0);

         for(int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);

            if(item != null && "Preview".equals(item.getText())) {
               item.doClick();
            }
         }

         ViewFrame preview = null;

         // the replet is generated in the background; the frame gets its pages then
         for(int i = 0; i < 200 && (preview == null || preview.getPageCount() <= 1); i++) {
            Thread.sleep(100);

            // The preview is sought among the internal frames of the desktop pane that holds the
            // current design frame; if several ViewFrames are present, the last one listed is
            // kept.
            for(JInternalFrame frame : ((JDesktopPane) SwingUtilities.getAncestorOfClass(
                   JDesktopPane.class, designer.getCurrentFrame())).getAllFrames())
            {
               if(frame instanceof ViewFrame) {
                  preview = (ViewFrame) frame;
               }
            }
         }

         // If no ViewFrame appears within 200 rounds of 100 ms, preview stays null and this fails;
         // if pages never exceed one, the next assertion prints the count.
         assertNotNull(preview);
         assertTrue(preview.getPageCount() > 1, "pages: " + preview.getPageCount());
      }
      finally {
         designer.dispose();
      }
   }

   /**
    * A preview whose replet fails to generate gives its frame back: the glass
    * pane with the wait cursor is hidden again.
    */
   @Test
   void failedPreviewHidesTheWaitCursor() throws Exception {
      System.setProperty("user.registry.directory", home.toString());
      StyleSheet report = new StyleSheet();
      // A single text gives a short report, so this test waits for the glass pane to be hidden
      // rather than for a page count.
      report.addText("Notes");
      File file = home.resolve("notes.srt").toFile();

      try(OutputStream out = new FileOutputStream(file)) {
         Builder.getBuilder(1, out).write(report);
      }

      Designer2 designer = new Designer2();

      try {
         designer.init();
         designer.pack();
         designer.setVisible(true);
         designer.open(file.getPath());
         JMenu menu = designer.getJMenuBar().getMenu(0);

         for(int i = 0; i < menu.getItemCount(); i++) {
            if(menu.getItem(i) != null && "Preview".equals(menu.getItem(i).getText())) {
               menu.getItem(i).doClick();
            }
         }

         ViewFrame preview = null;

         // the first preview is done when it hides its glass pane
         for(int i = 0; i < 200 && (preview == null ||
                preview.getRootPane().getGlassPane().isVisible()); i++)
         {
            Thread.sleep(100);

            for(JInternalFrame frame : ((JDesktopPane) SwingUtilities.getAncestorOfClass(
                   JDesktopPane.class, designer.getCurrentFrame())).getAllFrames())
            {
               // The conditional keeps the earlier match when a frame is not a ViewFrame, so one
               // pass leaves the last ViewFrame found.
               preview = frame instanceof ViewFrame ? (ViewFrame) frame : preview;
            }
         }

         // The private preview method is reached by reflection with its exact parameter types: the
         // view frame, the replet passed as the string "gone", a create request and null.
         Method show = Designer2.class.getDeclaredMethod("preview", ViewFrame.class,
            Object.class, RepletRequest.class, Object.class);
         show.setAccessible(true);
         // a replet that is gone fails to generate, as an expired one does
         show.invoke(designer, preview, "gone", new RepletRequest("create"), null);
         // Generation runs in the background with no completion signal the test can see, so it
         // waits a fixed second before checking the glass pane.
         Thread.sleep(1000);

         assertFalse(preview.getRootPane().getGlassPane().isVisible());
      }
      finally {
         designer.dispose();
      }
   }

   /**
    * A double click on a table of the template open in the designer opens
    * the binding dialog on it: the query chosen there binds the table, and
    * the template is changed.
    */
   @Test
   void bindsTheSelectedElement() throws Exception {
      System.setProperty("user.registry.directory", home.toString());
      Path csv = home.resolve("people.csv");
      // A semicolon-separated file whose first line is the header name;age and whose one data row
      // is ann;31.
      Files.writeString(csv, "name;age\nann;31\n");
      // The data source registry names the CSV by its path in the temporary folder, and the query
      // registry binds the query all to that data source's request.
      Files.writeString(home.resolve("datasource.xml"), "<registry><datasource name=\"people\">" +
         "<ds_text url=\"" + csv + "\"><request><name>all</name><output>" +
         "<![CDATA[name, age {integer}]]></output><header fixed=\"false\" length=\"0\">" +
         "<![CDATA[true]]></header><delimiter><![CDATA[59]]></delimiter></request></ds_text>" +
         "</datasource></registry>");
      Files.writeString(home.resolve("query.xml"), "<registry><query name=\"all\" " +
         "datasource=\"people\"><query_text><request>all</request></query_text></query>" +
         "</registry>");
      // Both registry paths go through ReportEnv, and the three clear calls drop anything loaded
      // earlier, so the next lookups read these files.
      ReportEnv.setProperty("datasource.registry.file", home.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", home.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      StyleSheet report = new StyleSheet();
      // An empty 2 by 2 table stands in the template until the binding dialog gives it a source.
      String id = report.getElement(report.addTable(new DefaultTableLens(2, 2))).getID();
      File file = home.resolve("people.srt").toFile();

      try(OutputStream out = new FileOutputStream(file)) {
         Builder.getBuilder(1, out).write(report);
      }

      Designer2 designer = new Designer2();

      try {
         designer.init();
         designer.pack();
         designer.setVisible(true);

         DesignFrame frame = designer.open(file.getPath());
         ReportElement table = frame.getReport().getElement(id);
         // The first PreviewPage inside the design frame holds the laid-out style page whose
         // paintables carry each element's bounds.
         PreviewPage page = (PreviewPage) collect(frame, PreviewPage.class).get(0);
         StylePage spage = page.getStylePage();
         Rectangle box = null;

         for(int i = 0; i < spage.getPaintableCount(); i++) {
            if(spage.getPaintable(i).getElement() == table) {
               box = spage.getPaintable(i).getBounds();
            }
         }

         // Bounds are in page-resolution units while the page paints at 72 times its zoom per
         // inch; for example, with zoom 1 and resolution 72 the scale is 1, and a table at (36,
         // 50) is clicked at (39, 53): two units inside its corner, then one pixel more.
         double scale = 72 * page.getZoom() / spage.getPageResolution();
         int x = (int) ((box.x + 2) * scale) + 1;
         int y = (int) ((box.y + 2) * scale) + 1;

         // A MOUSE_CLICKED event with click count 2 stands for the double click; invokeAndWait
         // returns only after the event thread has handled it, before the windows are scanned.
         SwingUtilities.invokeAndWait(() -> page.dispatchEvent(new MouseEvent(page,
            MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 2, false)));

         BindingDialog dlg = null;

         for(Window win : Window.getWindows()) {
            if(win instanceof BindingDialog && win.isVisible()) {
               dlg = (BindingDialog) win;
            }
         }

         assertNotNull(dlg);
         // The double click is expected to select the table as well as open the dialog on it.
         assertSame(table, frame.getSelected().get(0));

         // the query is chosen in the tree of the query pane (the source tab) as a user
         // does: a double click opens the data source, a click takes its query
         for(Object tree : collect(dlg, STree.class)) {
            // The query pane class is looked up by name, and only trees inside it get the clicks,
            // so other trees in the dialog are left alone.
            if(SwingUtilities.getAncestorOfClass(Class.forName(
               "fendato.report.design.binding.QueryPane"), (Component) tree) != null)
            {
               click((STree) tree, "people", 2);
               click((STree) tree, "all", 1);
            }
         }

         for(Object b : collect(dlg, JButton.class)) {
            if("Finish".equals(((JButton) b).getText())) {
               ((JButton) b).doClick();
            }
         }

         // After Finish, the table's source names the data source as its prefix and the query as
         // its source.
         SourceAttr source = ((BindableElement) table).getSourceAttr();
         assertEquals("people", source.getSourceInfo().getPrefix());
         assertEquals("all", source.getSourceInfo().getSource());
         assertTrue(frame.isChanged());

         // the preview shows the rows of the query
         JMenu menu = designer.getJMenuBar().getMenu(0);

         for(int i = 0; i < menu.getItemCount(); i++) {
            if(menu.getItem(i) != null && "Preview".equals(menu.getItem(i).getText())) {
               menu.getItem(i).doClick();
            }
         }

         String rows = "";

         // Polls up to 200 rounds of 100 ms until the preview's table shows the query's first data
         // row.
         for(int i = 0; i < 200 && !rows.contains("ann"); i++) {
            Thread.sleep(100);

            for(JInternalFrame win : ((JDesktopPane) SwingUtilities.getAncestorOfClass(
                   JDesktopPane.class, frame)).getAllFrames())
            {
               if(win instanceof ViewFrame && win.isVisible() &&
                  ((ViewFrame) win).getPageCount() > 0)
               {
                  // Only the first style page of a visible, non-empty preview is read; cell (1, 0)
                  // is the first row below the header, which holds ann once the query's rows are
                  // in.
                  StylePage pg = (StylePage) ((ViewFrame) win).getStylePages().nextElement();

                  for(int k = 0; k < pg.getPaintableCount(); k++) {
                     if(pg.getPaintable(k) instanceof TablePaintable) {
                        rows = ((TablePaintable) pg.getPaintable(k)).getValue(1, 0) + "";
                     }
                  }
               }
            }
         }

         assertEquals("ann", rows);
      }
      finally {
         designer.dispose();
      }
   }

   /**
    * On the event thread, each row whose last path component prints as label gets a left-button
    * press and then a release 5 pixels inside its bounds, with count as the click count, so count
    * 2 is seen as a double click; getRowCount is read again on every pass, so rows that appear
    * during the loop are visited too.
    */
   private static void click(STree tree, String label, int count) throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         for(int row = 0; row < tree.getRowCount(); row++) {
            if(label.equals(tree.getPathForRow(row).getLastPathComponent().toString())) {
               Rectangle box = tree.getRowBounds(row);

               for(int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                  tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(),
                     MouseEvent.BUTTON1_DOWN_MASK, box.x + 5, box.y + 5, count, false,
                     MouseEvent.BUTTON1));
               }
            }
         }
      });
   }

   /**
    * Depth first: each matching child is added before its own descendants are searched, so the
    * list is in tree order and is empty when nothing matches; the raw List leaves the casting to
    * callers.
    */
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
