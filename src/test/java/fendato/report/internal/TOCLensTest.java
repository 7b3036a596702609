package fendato.report.internal;

import fendato.report.CompositeLens;
import fendato.report.StyleSheet;
import fendato.report.TOC;
import fendato.report.TextLens;
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TOCLensTest {
   /**
    * With page numbers on the right a heading line is its text, a space, the
    * leader tab to the right edge, then the page number.
    */
   @Test
   void pageNumberFollowsLeaderTab() {
      StyleSheet report = new StyleSheet();
      report.printBox = new Rectangle(0, 0, 468, 648);
      TOCLens lens = new TOCLens(report, new TOC());
      lens.setAutoGenerate(false);
      lens.addHeading("Introduction", "intro", 3);
      lens.reset();
      List items = new ArrayList();
      Object item;

      while((item = lens.nextElement(null)) != null) {
         items.add(item);
      }

      assertEquals(5, items.size());
      assertTrue(items.get(2) instanceof CompositeLens.Tab);
      assertEquals("3", ((TextLens) items.get(3)).getText());
   }
}
