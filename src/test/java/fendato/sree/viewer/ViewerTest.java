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
import fendato.util.Catalog;
import fendato.util.KeyRing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.awt.Dialog;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import printer.PrintedText;

class ViewerTest {
   @TempDir
   static Path home;

   /**
    * A replet of the test: a table long enough to flow over several pages.
    */
   public static class LongReplet extends BasicReplet {
      public ReportSheet createReport(RepletRequest req) {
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
         Thread open = new Thread(() -> frame[0] = viewer.showReplet("Dated", null));
         open.start();
         JButton ok = null;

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
         open.join(20000);

         assertNotNull(frame[0]);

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
      register("Mark", MarkReplet.class);
      Process proc = new ProcessBuilder(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-cp", System.getProperty("java.class.path"), Viewer.class.getName(),
         "-home", home.toString(), "-replet", "Mark")
         .redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();

      try {
         for(int i = 0; i < 300 && !Files.exists(home.resolve("opened")); i++) {
            Thread.sleep(100);
         }

         assertTrue(Files.exists(home.resolve("opened")),
                    new String(Files.readAllBytes(home.resolve("out.txt"))));
      }
      finally {
         proc.destroy();
         proc.waitFor(20, TimeUnit.SECONDS);
      }
   }

   private static Viewer startViewer(String name, Class<?> replet) throws Exception {
      register(name, replet);
      Viewer viewer = new Viewer(new SmartRepository(SUtil.getRepletRepository()));
      viewer.pack();
      viewer.setVisible(true);
      return viewer;
   }

   private static void register(String name, Class<?> replet) throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      SUtil.clearRepletRepository();

      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register(name, replet.getName(), null, null, null, null, null);
      reg.save();
   }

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
      System.setProperty("printer.file", paper.toString());
      Viewer viewer = new Viewer(new SmartRepository(SUtil.getRepletRepository()));

      try {
         viewer.pack();
         viewer.setVisible(true);

         ViewFrame frame = viewer.showReplet("Rows", new RepletRequest("create"));

         for(int i = 0; i < 200 && frame.getRepletID() == null; i++) {
            Thread.sleep(100);
         }

         JMenu file = viewer.getJMenuBar().getMenu(0);
         AbstractButton print = button(file.getPopupMenu(), "Print");
         SwingUtilities.invokeLater(print::doClick);

         // the print dialog of the job: its Print button starts the job
         AbstractButton ok = null;

         for(int i = 0; i < 300 && ok == null; i++) {
            Thread.sleep(100);

            for(Window w : Window.getWindows()) {
               if(w instanceof Dialog && w.isShowing()) {
                  ok = button((Container) w, "Print");
               }
            }
         }

         assertNotNull(ok, "no print dialog");
         SwingUtilities.invokeLater(ok::doClick);

         String text = PrintedText.read(paper);

         assertTrue(text.contains("Rows") && text.contains("row0") && text.contains("row200"),
                    text);
      }
      finally {
         System.clearProperty("printer.file");
         viewer.dispose();
      }
   }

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
