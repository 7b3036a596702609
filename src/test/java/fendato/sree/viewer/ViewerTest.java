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

import java.nio.file.Path;
import java.util.Enumeration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
}
