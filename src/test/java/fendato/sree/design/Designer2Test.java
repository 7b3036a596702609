package fendato.sree.design;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.TextElement;
import fendato.report.design.DesignFrame;
import fendato.report.internal.DesignRuntime;
import fendato.report.io.Builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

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
}
