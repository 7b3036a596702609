/*
 * Builds a report of a title text and a 201-row, one-column table, then prints it into a preview
 * view. It checks that the view keeps the report, splits it into more than one page, and
 * enumerates exactly that many pages, each with paintables.
 */
package fendato.report;

import fendato.report.lens.DefaultTableLens;

import org.junit.jupiter.api.Test;

import java.util.Enumeration;

import static org.junit.jupiter.api.Assertions.*;

class PreviewerTest {
   /**
    * The standalone previewer (BurstManager's view of a stored report) lays a
    * report out into its pages and hands them back for printing.
    */
   @Test
   void previewShowsTheReportPages() {
      StyleSheet report = new StyleSheet();
      DefaultTableLens lens = new DefaultTableLens(201, 1);

      for(int r = 0; r < 201; r++) {
         lens.setObject(r, 0, "row" + r);
      }

      report.addText("Sales");
      report.addTable(lens);

      PreviewView view = Previewer.createPreviewer();

      // The view is disposed in the finally block so it is released even when an assertion fails.
      try {
         view.pack();
         view.print(report);

         assertSame(report, view.getReport());
         assertTrue(view.getPageCount() > 1, "pages: " + view.getPageCount());

         int n = 0;

         for(Enumeration pages = view.getStylePages(); pages.hasMoreElements(); n++) {
            assertTrue(((StylePage) pages.nextElement()).getPaintableCount() > 0);
         }

         assertEquals(view.getPageCount(), n);
      }
      finally {
         ((Previewer) view).dispose();
      }
   }
}
