package fendato.report.internal;

import fendato.report.CompositeLens;
import fendato.report.Paintable;
import fendato.report.StylePage;
import fendato.report.StyleSheet;
import fendato.report.TOC;
import fendato.report.TextLens;
import fendato.report.lens.DefaultHeadingLens;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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

   /**
    * A table of contents before two top level headings prints a line a heading: the numbered
    * heading text, the space and the page number, with the layout items printed as layout.
    */
   @Test
   void tocPrintsALineAHeading() {
      StyleSheet report = new StyleSheet();
      report.addElement(new TOCElementDef(report, TOC.DEFAULT));
      report.addPageBreak();
      report.addElement(new HeadingElementDef(report, new DefaultHeadingLens("Introduction", 1)));
      report.addPageBreak();
      report.addElement(new HeadingElementDef(report, new DefaultHeadingLens("Results", 1)));

      StylePage page = (StylePage) ReportGenerator.generateAll(report).nextElement();
      Map<Integer, List<String>> lines = new TreeMap<>();

      for(int i = 0; i < page.getPaintableCount(); i++) {
         Paintable pt = page.getPaintable(i);
         lines.computeIfAbsent(pt.getBounds().y, y -> new ArrayList<>()).add(
            pt instanceof TextPaintable ? ((TextPaintable) pt).getText() :
            pt.getClass().getSimpleName());
      }

      List<List<String>> rows = new ArrayList<>(lines.values());
      assertEquals(2, rows.size(), lines.toString());
      assertEquals(Arrays.asList("1 Introduction", "SpacePaintable"), rows.get(0).subList(0, 2));
      assertEquals(Arrays.asList("2 Results", "SpacePaintable"), rows.get(1).subList(0, 2));
      assertEquals(3, rows.get(0).size(), lines.toString());
      assertEquals(3, rows.get(1).size(), lines.toString());
   }

   /**
    * A copy of a table of contents element restyled in red leaves the
    * original's entries in their own color.
    */
   @Test
   void cloneKeepsItsOwnStyle() {
      TOCElementDef elem = new TOCElementDef(new StyleSheet(), TOC.DEFAULT);
      TOCElementDef copy = (TOCElementDef) elem.clone();
      copy.setForeground(Color.red);

      assertEquals(Color.red, copy.getTOC().getForeground());
      assertNotEquals(Color.red, elem.getTOC().getForeground());
   }
}
