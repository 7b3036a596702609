/*
 * Checks that JavaScriptEngine turns script results into Java values (strings, Date, null for
 * undefined, script arrays as Object[]) and hands back objects put into it unchanged. It also
 * checks that dateDiff counts the calendar boundaries crossed rather than whole elapsed units.
 */
package fendato.util.script;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class JavaScriptEngineTest {
   @Test
   void unwrapsScriptValues() throws Exception {
      JavaScriptEngine engine = new JavaScriptEngine();
      engine.put("n", Integer.valueOf(4));

      assertEquals("a4", engine.exec(engine.compile("var s = 'a'; s + n"), null));
      assertEquals(new Date(0), engine.exec(engine.compile("new Date(0)"), null));
      assertNull(engine.exec(engine.compile("undefined"), null));

      // The numeric type of array elements is not fixed, so the value is compared through
      // intValue.
      Object[] arr = (Object[]) engine.exec(engine.compile("['x' + n, n + 1]"), null);
      assertEquals("x4", arr[0]);
      assertEquals(5, ((Number) arr[1]).intValue());

      StringBuilder sb = new StringBuilder("j");
      engine.put("sb", sb);
      assertSame(sb, engine.get("sb"));
   }

   @Test
   void dateDiffCountsBoundaries() {
      Date dec31 = date(2020, Calendar.DECEMBER, 31, 23);
      Date jan1 = date(2021, Calendar.JANUARY, 1, 0);

      // The two dates are only one hour apart, but they cross a year, quarter, month, day and hour
      // boundary, so each count is 1; reversing the dates gives -1.
      assertEquals(1, JavaScriptEngine.dateDiff("yyyy", dec31, jan1));
      assertEquals(1, JavaScriptEngine.dateDiff("q", dec31, jan1));
      assertEquals(1, JavaScriptEngine.dateDiff("m", dec31, jan1));
      assertEquals(1, JavaScriptEngine.dateDiff("d", dec31, jan1));
      assertEquals(1, JavaScriptEngine.dateDiff("h", dec31, jan1));
      assertEquals(-1, JavaScriptEngine.dateDiff("d", jan1, dec31));
      // January 1 and March 31 are in the same quarter, so no boundary is crossed.
      assertEquals(0, JavaScriptEngine.dateDiff("q", date(2021, Calendar.JANUARY, 1, 0),
                                                date(2021, Calendar.MARCH, 31, 0)));
      // January 1, 2021 is a Friday and February 1 a Monday. "ww" counts the five Sundays in
      // between (3, 10, 17, 24, 31), while "w" counts the four whole 7-day spans in those 31 days.
      assertEquals(5, JavaScriptEngine.dateDiff("ww", date(2021, Calendar.JANUARY, 1, 0),
                                                date(2021, Calendar.FEBRUARY, 1, 0)));
      assertEquals(4, JavaScriptEngine.dateDiff("w", date(2021, Calendar.JANUARY, 1, 0),
                                                date(2021, Calendar.FEBRUARY, 1, 0)));
   }

   private static Date date(int y, int m, int d, int h) {
      // Minutes are zero and the default time zone applies.
      return new GregorianCalendar(y, m, d, h, 0).getTime();
   }
}
