package fendato.report.internal;

import fendato.report.lens.DefaultTextLens;

import org.junit.jupiter.api.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.jupiter.api.Assertions.*;

class HFTextFormatterTest {
   /**
    * Header and footer texts show the page fields of the page being printed: the numbering
    * starts where the report says, the total counts the pages printed, a pattern formats the
    * date, an unknown field stays as written.
    */
   @Test
   void pageFieldsFollowThePages() {
      Calendar cal = new GregorianCalendar(2024, Calendar.MARCH, 5);
      HFTextFormatter fmt = new HFTextFormatter(cal.getTime(), 3, 0);
      HeaderTextLens text = new HeaderTextLens(new DefaultTextLens("{P} of {N} {D,yyyy-MM-dd} {X}"));

      text.setFormatter(fmt);
      assertEquals("3 of 3 2024-03-05 {X}", text.getText());

      fmt.nextPage(false);
      fmt.nextPage(true);
      assertEquals(4, fmt.getPageNumber());
      assertEquals("4 of 4 2024-03-05 {X}", text.getText());

      fmt.setPageNumberingStart(1);
      assertEquals(2, fmt.getPageNumber());
      assertEquals("Page 2 of 9", new HFTextFormatter(cal.getTime(), 2, 9).format("Page {P} of {N}"));
   }
}
