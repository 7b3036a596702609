/*
 * Builds a three-row report with a header row and turns it into a Flash movie. It checks the
 * compressed signature, the declared length and the cell texts. It then walks the tag list after
 * the header to count action blocks. The tags start after the stage rectangle: 5 bits give the
 * field width, then four fields of that width, rounded up to whole bytes, plus 4 bytes of frame
 * rate and count. For example, a width of 15 gives 65 bits, 9 bytes, so the tags start at 13.
 */
package fendato.analytic.web.flash.flashgen;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportSheet;
import fendato.report.io.Builder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

class FlashGeneratorTest {
   /**
    * A report with a table becomes a compressed movie whose tags (the
    * table's action blocks, its cells and their texts) run to its end.
    */
   @Test
   void tableBecomesMovie() throws Exception {
      String srt = "<Report Type=\"StyleSheet\"><Version>9.1</Version>" +
         "<TableElement ID=\"Table1\"><Table Rows=\"3\" Cols=\"2\" HeaderRow=\"1\">" +
         "<TR><TD>Region</TD><TD>Total</TD></TR><TR><TD>east</TD><TD>10</TD></TR>" +
         "<TR><TD>west</TD><TD>22</TD></TR></Table></TableElement></Report>";
      ReportSheet report = Builder.getBuilder(1, new ByteArrayInputStream(
         srt.getBytes("UTF-8"))).read(".");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new FlashGenerator(out).generate(report);

      byte[] swf = out.toByteArray();
      // CWS marks a zlib-compressed movie.
      assertEquals("CWS", new String(swf, 0, 3, StandardCharsets.US_ASCII));
      // The first 8 bytes (signature, version, 32-bit length) stay uncompressed; the rest is
      // inflated.
      byte[] body = new InflaterInputStream(new ByteArrayInputStream(swf, 8, swf.length - 8))
         .readAllBytes();
      // ISO-8859-1 maps each byte to one char, so the cell texts can be found with contains.
      String text = new String(body, StandardCharsets.ISO_8859_1);

      // the header gives the length of the whole uncompressed movie
      assertEquals(8 + body.length, (swf[4] & 0xff) | (swf[5] & 0xff) << 8 |
         (swf[6] & 0xff) << 16 | (swf[7] & 0xff) << 24);

      for(String cell : new String[] {"Region", "Total", "east", "west", "22"}) {
         assertTrue(text.contains(cell), cell);
      }

      // the stage rectangle, frame rate and count, then the tags
      int pos = ((5 + 4 * ((body[0] & 0xff) >> 3)) + 7) / 8 + 4;
      // Counts tags of type 12, the action blocks.
      int actions = 0;

      while(pos < body.length) {
         // The 16-bit little-endian header holds the type in its upper 10 bits and the length in
         // its lower 6. For example, 0x033F gives type 12 and length 0x3f.
         int head = (body[pos] & 0xff) | (body[pos + 1] & 0xff) << 8;
         int len = head & 0x3f;
         pos += 2;

         // A length of 0x3f marks a long tag, whose real length follows as 32 bits.
         if(len == 0x3f) {
            len = (body[pos] & 0xff) | (body[pos + 1] & 0xff) << 8 |
               (body[pos + 2] & 0xff) << 16 | (body[pos + 3] & 0xff) << 24;
            pos += 4;
         }

         actions += head >> 6 == 12 ? 1 : 0;
         pos += len;
      }

      // Landing exactly on the end proves every tag length chains to the next with no overrun.
      assertEquals(body.length, pos);
      assertTrue(actions >= 3, "action blocks: " + actions);
   }
}
