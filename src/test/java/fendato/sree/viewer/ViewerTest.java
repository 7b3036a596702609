package fendato.sree.viewer;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.StylePage;
import fendato.report.lens.DefaultTableLens;
import fendato.sree.BasicReplet;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SmartRepository;
import fendato.util.KeyRing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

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
