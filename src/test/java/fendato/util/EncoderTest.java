/*
 * Checks two round trips through the Encoder. One sends an ARGB image through image encoding,
 * deflate and Ascii85 and back again. The other checks that Ascii85 and hex text round-trip byte
 * arrays of every length up to 37.
 */
package fendato.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

class EncoderTest {
   @Test
   void imageThroughDeflateAndAscii85() {
      BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
      // This pixel has half alpha, 0x80, which must survive the trip.
      img.setRGB(0, 0, 0xff102030);
      img.setRGB(2, 1, 0x80ffffff);

      // the order a template writes an image in, and reads it back
      byte[] text = Encoder.encodeAscii85(Encoder.deflate(Encoder.encodeImage(img)));
      // Ascii85 output uses only the characters from '!' to 'u', plus 'z'.
      assertTrue(new String(text, StandardCharsets.US_ASCII).matches("[!-uz]*"));
      Image back = Encoder.decodeImage(3, 2, Encoder.inflate(Encoder.decodeAscii85(text)));

      assertEquals(0xff102030, ((BufferedImage) back).getRGB(0, 0));
      assertEquals(0x80ffffff, ((BufferedImage) back).getRGB(2, 1));
      // An untouched pixel comes back as 0, fully transparent.
      assertEquals(0, ((BufferedImage) back).getRGB(1, 0));
   }

   @Test
   void textForms() {
      byte[] data = new byte[37];
      new Random(7).nextBytes(data);
      // Four zero bytes on a four-byte boundary make the encoder use its 'z' shorthand.
      data[4] = data[5] = data[6] = data[7] = 0;

      // Lengths 0 to 37 cover every remainder of a partial last group.
      for(int len = 0; len <= data.length; len++) {
         byte[] part = java.util.Arrays.copyOf(data, len);
         assertArrayEquals(part, Encoder.decodeAscii85(Encoder.encodeAscii85(part)));
         assertArrayEquals(part, Encoder.decodeAsciiHex(Encoder.encodeAsciiHex(part)));
      }

      // A lone 'z' before the end marker decodes to four zero bytes.
      assertArrayEquals(new byte[] {0, 0, 0, 0}, Encoder.decodeAscii85("z~>".getBytes()));
   }
}
