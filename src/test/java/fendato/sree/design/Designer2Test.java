package fendato.sree.design;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.TextElement;
import fendato.report.design.DesignFrame;
import fendato.report.internal.DesignRuntime;
import fendato.report.io.Builder;
import fendato.report.lens.DefaultTableLens;
import fendato.sree.viewer.ViewFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Designer2Test {
   @TempDir
   static Path home;

   /**
    * The designer started as Designer2.main starts it (behind its licence
    * check) opens a template in a window of its own, which the design
    * runtime then answers for, and saves it back as a template.
    */
   @Test
   void opensAndSavesATemplate() throws Exception {
      System.setProperty("user.registry.directory", home.toString());

      StyleSheet report = new StyleSheet();
      String id = report.getElement(report.addText("Quarterly Sales")).getID();

      File file = home.resolve("sales.srt").toFile();

      try(OutputStream out = new FileOutputStream(file)) {
         Builder.getBuilder(1, out).write(report);
      }

      Designer2 designer = new Designer2();

      try {
         designer.init();
         designer.pack();
         designer.setVisible(true);

         DesignFrame frame = designer.open(file.getPath());

         assertNotNull(frame);
         assertEquals("sales.srt", frame.getTitle());
         assertSame(frame, designer.getCurrentFrame());

         DesignRuntime runtime = DesignRuntime.getRuntime();
         ReportSheet opened = runtime.getCurrentReport();

         assertSame(frame.getReport(), opened);
         assertEquals(file.getPath(), runtime.getFileName());
         assertEquals("Quarterly Sales", ((TextElement) opened.getElement(id)).getText());

         File copy = home.resolve("copy.srt").toFile();
         frame.setChanged(true);
         frame.save(copy.getPath());

         assertFalse(frame.isChanged());
         assertEquals("copy.srt", frame.getTitle());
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

            for(JInternalFrame frame : ((JDesktopPane) SwingUtilities.getAncestorOfClass(
                   JDesktopPane.class, designer.getCurrentFrame())).getAllFrames())
            {
               if(frame instanceof ViewFrame) {
                  preview = (ViewFrame) frame;
               }
            }
         }

         assertNotNull(preview);
         assertTrue(preview.getPageCount() > 1, "pages: " + preview.getPageCount());
      }
      finally {
         designer.dispose();
      }
   }
}
