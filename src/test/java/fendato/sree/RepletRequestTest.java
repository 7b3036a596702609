/*
 * Checks RepletRequest two ways. The first test writes a request with writeXML and parses the text
 * into a second request with parseXML; the name and each parameter's value and Java type must
 * survive. The second checks that typed getters convert string values, that only a
 * double-underscore name is internal, and that parameters go by another request's names or by
 * being set to null.
 */
package fendato.sree;

import static org.junit.jupiter.api.Assertions.*;

import fendato.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class RepletRequestTest {
   /**
    * A request written as schedule tasks and the registry keep it (Request
    * and Parameter elements) reads back with its name, values and types.
    */
   @Test
   void xmlKeepsValuesAndTypes() throws Exception {
      Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29");
      // The Time is built from parsed millis, so the round trip must bring back a java.sql.Time
      // and not just a Date.
      Time time = new Time(new SimpleDateFormat("HH:mm:ss").parse("13:45:10").getTime());
      RepletRequest req = new RepletRequest("init");
      // The value holds &, quotes and <, so the XML must escape it and parsing must restore it
      // exactly.
      req.setParameter("state", "NJ & \"NY\" <x>");
      req.setParameter("flag", Boolean.TRUE);
      req.setParameter("count", Integer.valueOf(42));
      req.setParameter("ratio", Double.valueOf(0.5));
      req.setParameter("day", day);
      req.setParameter("time", time);
      // A mixed array checks that each element keeps its own type.
      req.setParameter("states", new Object[] {"NJ", Integer.valueOf(7)});

      StringWriter buf = new StringWriter();
      req.writeXML(new PrintWriter(buf, true));
      // The second request starts with another name, so the name check below shows the name comes
      // from the XML.
      RepletRequest req2 = new RepletRequest("create");
      req2.parseXML(Tool.parseXML(new ByteArrayInputStream(
         buf.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement());

      assertEquals("init", req2.getRequestName());
      assertEquals("NJ & \"NY\" <x>", req2.getString("state"));
      assertTrue(req2.getBoolean("flag"));
      // assertEquals(42, ...) boxes an Integer, so a Long or String read back would fail.
      assertEquals(42, req2.getParameter("count"));
      assertEquals(0.5, req2.getParameter("ratio"));
      assertEquals(day, req2.getDate("day"));
      assertTrue(req2.getParameter("time") instanceof Time);
      // Time is compared by its HH:mm:ss text, so only the time of day must survive.
      assertEquals(time.toString(), req2.getParameter("time").toString());
      assertArrayEquals(new Object[] {"NJ", Integer.valueOf(7)}, req2.getArray("states"));
      // Seven parameters were set, so a lost or doubled entry changes the count.
      assertEquals(7, req2.getParameterCount());
   }

   @Test
   void typedGettersAndRemoval() {
      RepletRequest req = new RepletRequest("create");
      req.setParameter("n", "12");
      req.setParameter("b", "TRUE");
      req.setParameter("x", "abc");
      req.setParameter("__service_request__", "svc");
      assertEquals(12, req.getInt("n"));
      assertEquals(12L, req.getLong("n"));
      assertTrue(req.getBoolean("b"));
      // A non-numeric string gives 0 from getInt rather than an exception, and getArray wraps a
      // single value in a one-element array.
      assertEquals(0, req.getInt("x"));
      assertArrayEquals(new Object[] {"abc"}, req.getArray("x"));
      assertTrue(req.isInternalParameter("__service_request__"));
      assertFalse(req.isInternalParameter("n"));

      RepletRequest other = new RepletRequest("x");
      other.setParameter("n", "1");
      // Names alone decide removal: n goes although other holds it with the value 1, not 12.
      req.removeParameters(other);
      assertFalse(req.contains("n"));
      req.setParameter("x", null);
      assertFalse(req.contains("x"));
      // Two remain, b and __service_request__: n went by removeParameters, and x by being set to
      // null.
      assertEquals(2, req.getParameterCount());
   }
}
