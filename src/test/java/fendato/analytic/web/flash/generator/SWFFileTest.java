/*
 * Generates a movie and writes it out. The test checks the uncompressed signature and the size
 * field, and that writing removes the temp file the movie was built in.
 */
package fendato.analytic.web.flash.generator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class SWFFileTest {
   /**
    * Writing a generated movie gives the whole file and deletes its temp file.
    */
   @Test
   void writeReleasesTheTempFile() throws Exception {
      SWFFile swf = new SWFFile(false, 7, new Rectangle(0, 0, 8000, 6000), null, null);
      // The private field is read before generating, since its path is needed after the write.
      Field field = SWFFile.class.getDeclaredField("tempFile");
      field.setAccessible(true);
      File temp = (File) field.get(swf);
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      swf.generate();
      swf.write(out);

      assertEquals("FWS", new String(out.toByteArray(), 0, 3, "ISO-8859-1"));
      // Only the low byte of the little-endian length field is compared, which equals the whole
      // size only while the movie is under 256 bytes.
      assertEquals(out.size(), out.toByteArray()[4] & 0xff);
      assertFalse(temp.exists());
   }
}
