/*
 * Covers Tool's static helpers mostly by round trips: XML parsing and child lookup, byte and
 * parameter encodings, split and replace, typed data strings, sorting and comparing, named locks,
 * threads that carry the caller's principal, colour strings and style-constant names. Each test
 * builds its input in place and checks either the helper's output or that decoding gives back the
 * original.
 */
package fendato.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ToolTest {
   @Test
   void xmlRoundTrip() throws Exception {
      String name = "a<b & \"c\" 'd'>";
      // The escaped name goes into an attribute, and the newlines around the CDATA section must
      // not appear in getValue's result, which is expected to be just "x".
      String xml = "<root><item name=\"" + Tool.escape(name) + "\">\n<![CDATA[x]]>\n</item>" +
         "<item name=\"2\">plain</item><other/></root>";
      Document doc = Tool.parseXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
      Element root = doc.getDocumentElement();

      assertEquals(2, Tool.getChildNodesByTagName(root, "item").getLength());
      Element item = Tool.getChildNodeByTagName(root, "item");
      assertEquals(name, Tool.getAttribute(item, "name"));
      assertNull(Tool.getAttribute(item, "missing"));
      assertEquals("x", Tool.getValue(item));
      // The indices count element children from zero: 0 is the first item, 1 the second and 2 the
      // other element.
      assertEquals("plain", Tool.getValue(Tool.getNthChildNode(root, 1)));
      assertEquals("other", Tool.getNthChildNode(root, 2).getTagName());
      // Given the Document itself, the lookup returns the root element.
      assertSame(root, Tool.getChildNodeByTagName(doc, "root"));
   }

   @Test
   void encodingsRoundTrip() {
      String text = "a b/c?d=e&f~g\u00e9\u4e2d\n\"'";
      String enc = Tool.byteEncode(text);
      // byteEncode output is limited to letters, digits, space, underscore, dot, hyphen and tilde,
      // even for the accented, CJK, newline and quote characters in the input.
      assertTrue(enc.matches("[A-Za-z0-9 _.\\-~]*"), enc);
      assertEquals(text, Tool.byteDecode(enc));
      assertEquals(text, Tool.byteDecode(Tool.byteEncode(text, true)));

      // byteEncode2 yields only printable ASCII, and byteDecode reads that form too; text that was
      // never encoded decodes unchanged, and null gives null.
      String header = Tool.byteEncode2(text);
      assertTrue(header.chars().allMatch(c -> c >= 0x20 && c < 0x7f), header);
      assertEquals(text, Tool.byteDecode(header));
      assertEquals("plain text", Tool.byteDecode("plain text"));
      assertNull(Tool.byteDecode(null));

      // The hash can be reversed by unhashPassword, and a string that was never hashed passes
      // through unchanged.
      String hash = Tool.hashPassword("s\u00e9cret");
      assertNotEquals("s\u00e9cret", hash);
      assertEquals("s\u00e9cret", Tool.unhashPassword(hash));
      assertEquals("plain", Tool.unhashPassword("plain"));
   }

   @Test
   void splitAndReplace() {
      // Splitting on a char keeps empty fields ("a,,b" gives three), while an empty string gives
      // no fields at all.
      assertArrayEquals(new String[] {"a", "", "b"}, Tool.split("a,,b", ','));
      // A multi-character delimiter matches only as a whole, and a true third argument trims
      // spaces from each field.
      assertArrayEquals(new String[] {"a", "b"}, Tool.split("a,,.,,b", ",,.,,", false));
      assertArrayEquals(new String[] {"a", "b"}, Tool.split(" a ; b ", ";", true));
      assertEquals(0, Tool.split("", ',').length);
      // The escape char keeps "\." inside a field and is removed from the result.
      assertArrayEquals(new String[] {"a.b", "c"}, Tool.splitWithQuote("a\\.b.c", ".", '\\'));
      assertEquals("x/y/z", Tool.replaceAll("x\\y\\z", "\\", "/"));
      // Replaced text is not scanned again, so "aXbX" becomes "aXXbXX" rather than looping.
      assertEquals("aXXbXX", Tool.replaceAll("aXbX", "X", "XX"));
      assertArrayEquals(new String[] {"n", "b"}, Tool.replace(new String[] {"a", "b"}, "a", "n"));
      assertArrayEquals(new String[] {"b"}, Tool.remove(new String[] {"a", "b", "a"}, "a"));
   }

   @Test
   void dataFormats() {
      Timestamp ts = Timestamp.valueOf("2026-03-04 05:06:07");
      assertEquals("2026-03-04 05:06:07", Tool.getDataString(ts));
      // The type name "timeInstant" parses to a Timestamp equal to ts.
      assertEquals(ts, Tool.getData("timeInstant", "2026-03-04 05:06:07"));
      assertEquals("2026-03-04", Tool.getDataString(new java.sql.Date(ts.getTime())));
      assertEquals(Integer.valueOf(12), Tool.getData("integer", "12"));
      // Unparsable input returns null rather than throwing, and so does a date with month 13.
      assertNull(Tool.getData("double", "abc"));
      assertNull(Tool.parseDate("2026-13-45"));
      assertEquals("3", Tool.toString(Double.valueOf(3.0)));
      // 2.4999 rounds to 2.5 at one decimal. The double nearest 1.005 lies just under it, so the
      // expected 1.01 shows that rounding works on the decimal form. 3.0 prints as "3".
      assertEquals("2.5", Tool.toString(Double.valueOf(2.4999), 1));
      assertEquals("1.01", Tool.toString(Double.valueOf(1.005), 2));

      Object[] values = {"^caret", Integer.valueOf(5), ts, null, Boolean.TRUE};

      // Each value, including null, a leading caret, a Timestamp and a Boolean, must decode to an
      // equal object of the same type.
      for(Object val : values) {
         assertEquals(val, Tool.decodeParameter(Tool.encodeParameter(val)));
      }
   }

   @Test
   void sortAndCompare() {
      Object[] arr = {"b", "C", "a"};
      // The case-sensitive ascending sort puts "C" first, because uppercase letters have lower
      // code points.
      Tool.qsort(arr, true);
      assertArrayEquals(new Object[] {"C", "a", "b"}, arr);
      // This call sorts descending over the whole range 0..length-1 with an explicit comparator.
      Tool.qsort(arr, 0, arr.length - 1, false, (v1, v2) -> Tool.compare(v1, v2, false));
      assertArrayEquals(new Object[] {"C", "b", "a"}, arr);
      // Numbers of different types compare by value (10 > 9.5), and null sorts before any value.
      assertTrue(Tool.compare(Integer.valueOf(10), Double.valueOf(9.5)) > 0);
      assertTrue(Tool.compare(null, "a") < 0);
      assertTrue(Tool.equals(new int[] {1, 2}, new int[] {1, 2}));
   }

   /**
    * An interrupted waiter keeps waiting for the lock and keeps its interrupt.
    */
   @Test
   void lockWaitsThroughInterrupt() throws Exception {
      // got[0] records that the lock was taken, and got[1] whether the interrupt flag was still
      // set then; Thread.interrupted also clears the flag.
      boolean[] got = new boolean[2];
      Thread waiter = new Thread(() -> {
         Tool.lock("toolTestLock");
         got[0] = true;
         got[1] = Thread.interrupted();
         Tool.unlock("toolTestLock");
      });
      Tool.lock("toolTestLock");
      waiter.start();
      waiter.interrupt();
      // Within 500 ms the interrupted waiter must not have taken the lock, which the main thread
      // still holds.
      waiter.join(500);
      boolean early = got[0];
      // Releasing lets the waiter in; the join without a timeout waits for it to finish.
      Tool.unlock("toolTestLock");
      waiter.join();
      assertFalse(early);
      assertTrue(got[1]);
   }

   @Test
   void invokeThreadCarriesUser() {
      java.security.Principal user = () -> "joe";
      ThreadGroup group = new ThreadGroup("tool");
      Object[] seen = new Object[3];
      // The assertions after invokeThread read seen directly, so the test relies on invokeThread
      // returning only after the body has run.
      KeyRing.setPrincipal(Thread.currentThread(), user);

      try {
         Tool.invokeThread(group, () -> {
            seen[0] = Thread.currentThread().getThreadGroup();
            // The body must run in a GroupedThread of the given group that carries the caller's
            // principal, both on the thread and through getContextPrincipal.
            seen[1] = ((GroupedThread) Thread.currentThread()).getPrincipal();
            seen[2] = KeyRing.getContextPrincipal();
         });
      }
      finally {
         // The principal is cleared in finally so it does not carry over to later tests on this
         // thread.
         KeyRing.setPrincipal(Thread.currentThread(), null);
      }

      assertSame(group, seen[0]);
      assertSame(user, seen[1]);
      assertSame(user, seen[2]);
   }

   /**
    * The HTML colour string has no "#": the HTML writers add their own and
    * the admin pages read it back as a hex number.
    */
   @Test
   void htmlColorWithoutHash() {
      java.awt.Color c = new java.awt.Color(0x0a0bff);
      // Each component is two hex digits with a leading zero (0x0a gives "0a"), so parsing the
      // string as base 16 rebuilds the same colour.
      assertEquals("0a0bff", Tool.colorToHTMLString(c));
      assertEquals(c, new java.awt.Color(Integer.parseInt(Tool.colorToHTMLString(c), 16)));
   }

   @Test
   void styleNames() {
      int thin = fendato.report.StyleConstants.THIN_LINE;
      assertEquals("THIN_LINE", Tool.getLineStyleName(thin));
      assertEquals(thin, Tool.getStyleConstantsFromString("THIN_LINE"));
      assertEquals("NO_BORDER", Tool.getLineStyleName(fendato.report.StyleConstants.NO_BORDER));
      assertEquals(fendato.report.StyleConstants.H_CENTER, Tool.getAlignment("center"));
      assertEquals("right", Tool.getAlignmentString(fendato.report.StyleConstants.H_RIGHT));
      // The same index gives the same instance, and different indices give unequal paints.
      assertSame(Tool.getPaint(27), Tool.getPaint(27));
      assertNotEquals(Tool.getPaint(0), Tool.getPaint(1));
   }
}
