package fendato.uql.asset;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.XCondition;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * A worksheet's date range is stored with the worksheet and, read back, tells which dates a
 * report condition naming it lets through.
 */
class DateRangeAssemblyTest {
   @Test
   void storedRangeEvaluatesDates() throws Exception {
      Worksheet ws = new Worksheet();
      DateRangeAssembly range = new DefaultDateRangeAssembly(ws, "lastMonth");
      range.setDateRange(new DateCondition("Last Month", DateCondition.MONTH, -1));
      ws.addAssembly(range);

      StringWriter buf = new StringWriter();
      ws.writeXML(new PrintWriter(buf, true));
      Worksheet ws2 = new Worksheet();
      ws2.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());
      DateRangeAssembly read = (DateRangeAssembly) ws2.getAssemblies()[0];
      assertEquals("lastMonth", read.getName());

      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.add(Calendar.DAY_OF_MONTH, -1);
      Date lastMonth = cal.getTime();
      cal.add(Calendar.MONTH, -3);
      Date older = cal.getTime();
      Date today = new Date();

      assertTrue(read.evaluate(lastMonth));
      assertFalse(read.evaluate(today));
      assertFalse(read.evaluate(older));

      // a copy keeps its own operation: before the range, and with equal up to its end
      DateRangeAssembly less = (DateRangeAssembly) read.clone();
      less.setOperation(XCondition.LESS_THAN);
      assertTrue(less.evaluate(older));
      assertFalse(less.evaluate(lastMonth));
      less.setEqual(true);
      assertTrue(less.evaluate(lastMonth));
      assertFalse(less.evaluate(today));
      less.setNegated(true);
      assertTrue(less.evaluate(today));
      assertTrue(read.evaluate(lastMonth));
   }
}
