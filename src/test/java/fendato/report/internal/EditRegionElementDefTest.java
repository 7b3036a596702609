package fendato.report.internal;

import fendato.report.StyleSheet;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EditRegionElementDefTest {
   /**
    * A region that copied another region's elements is edited on its own:
    * an element added to one is not in the other.
    */
   @Test
   void copiedElementsStayApart() {
      StyleSheet report = new StyleSheet();
      EditRegionElementDef from = new EditRegionElementDef(report);
      from.addElement(new TextElementDef(report, "a"));
      EditRegionElementDef to = new EditRegionElementDef(report);
      to.copyElementsFrom(from);

      to.addElement(new TextElementDef(report, "b"));
      assertEquals(1, from.getElementCount());
      assertEquals(2, to.getElementCount());
      assertNotSame(from.getElement(0), to.getElement(0));
   }
}
