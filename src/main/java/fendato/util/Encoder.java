/*
 * Converts binary data between forms, with each static method standing alone: image pixels to and
 * from packed ARGB bytes, zlib deflate and inflate through java.util.zip, ASCII85 text, and hex
 * text. The only shared state is the constant HEX digit table used by encodeAsciiHex. The ASCII85
 * decoder hands each finished five-character group to writeGroup, which rebuilds the 32-bit word
 * and writes its top bytes.
 */
package fendato.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Encodings of binary data: images as pixel bytes, deflate compression,
 * and the ASCII85 and ASCII hex text forms.
 */
public class Encoder {
   /**
    * Encode the pixels of an image, 4 bytes (alpha, red, green, blue) a
    * pixel row by row.
    */
   public static byte[] encodeImage(Image img) {
      Tool.waitForImage(img);
      int w = img.getWidth(null);
      int h = img.getHeight(null);

      // An image whose size is not known yet reports -1, so this gives an empty array instead of a
      // negative array size.
      if(w <= 0 || h <= 0) {
         return new byte[0];
      }

      int[] pixels = new int[w * h];
      PixelGrabber grabber = new PixelGrabber(img, 0, 0, w, h, pixels, 0, w);

      try {
         grabber.grabPixels();
      }
      catch(InterruptedException ex) {
         // The interrupt flag is restored, and pixels not grabbed stay 0, so the result still has
         // w * h * 4 bytes.
         Thread.currentThread().interrupt();
      }

      byte[] data = new byte[pixels.length * 4];

      for(int i = 0; i < pixels.length; i++) {
         // The byte cast keeps only the low 8 bits, so 0x80FF0010 gives the bytes 0x80, 0xFF,
         // 0x00, 0x10.
         data[i * 4] = (byte) (pixels[i] >>> 24);
         data[i * 4 + 1] = (byte) (pixels[i] >> 16);
         data[i * 4 + 2] = (byte) (pixels[i] >> 8);
         data[i * 4 + 3] = (byte) pixels[i];
      }

      return data;
   }

   /**
    * Create an image of the pixels written by encodeImage.
    */
   public static Image decodeImage(int w, int h, byte[] data) {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

      // Stopping at the end of the data leaves the remaining pixels at 0, which is transparent in
      // a new ARGB image.
      for(int i = 0; i < w * h && i * 4 + 3 < data.length; i++) {
         // Masking with 0xff stops negative bytes from sign-extending over the higher channels.
         int argb = ((data[i * 4] & 0xff) << 24) | ((data[i * 4 + 1] & 0xff) << 16) |
            ((data[i * 4 + 2] & 0xff) << 8) | (data[i * 4 + 3] & 0xff);
         // Pixels run row by row: with w = 3, index 4 is column 1 of row 1.
         img.setRGB(i % w, i / w, argb);
      }

      return img;
   }

   /**
    * Compress bytes (zlib deflate).
    */
   public static byte[] deflate(byte[] data) {
      Deflater deflater = new Deflater();
      deflater.setInput(data);
      deflater.finish();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];

      // The loop relies on finish() having been called, so it drains all compressed output until
      // finished() is true.
      while(!deflater.finished()) {
         out.write(buf, 0, deflater.deflate(buf));
      }

      deflater.end();
      return out.toByteArray();
   }

   /**
    * Uncompress bytes compressed by deflate.
    */
   public static byte[] inflate(byte[] data) {
      Inflater inflater = new Inflater();
      inflater.setInput(data);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];

      try {
         while(!inflater.finished()) {
            int cnt = inflater.inflate(buf);

            // Truncated data, or data that needs a preset dictionary, yields no output and never
            // finishes, so the loop stops here.
            if(cnt == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
               break;
            }

            out.write(buf, 0, cnt);
         }
      }
      catch(DataFormatException ex) {
         throw new RuntimeException("Bad compressed data: " + ex.getMessage());
      }
      finally {
         inflater.end();
      }

      return out.toByteArray();
   }

   /**
    * Encode bytes as ASCII85: 5 characters from '!' to 'u' for 4 bytes, and
    * 'z' for 4 zero bytes.
    */
   public static byte[] encodeAscii85(byte[] data) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      for(int i = 0; i < data.length; i += 4) {
         // The last group may hold 1 to 3 bytes; it is padded with zero bytes to form the word.
         int n = Math.min(4, data.length - i);
         long word = 0;

         for(int k = 0; k < 4; k++) {
            word = (word << 8) | (k < n ? data[i + k] & 0xff : 0);
         }

         // A short group of zero bytes is still written as characters, so the decoder gets back
         // its exact length.
         if(word == 0 && n == 4) {
            out.write('z');
            continue;
         }

         byte[] chars = new byte[5];

         for(int k = 4; k >= 0; k--) {
            chars[k] = (byte) ('!' + word % 85);
            word /= 85;
         }

         // n bytes need only the first n + 1 base-85 digits, so two trailing bytes give three
         // characters.
         out.write(chars, 0, n + 1);
      }

      return out.toByteArray();
   }

   /**
    * Decode bytes encoded by encodeAscii85. White space and the "~&gt;" end
    * mark are ignored.
    */
   public static byte[] decodeAscii85(byte[] data) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int[] group = new int[5];
      int cnt = 0;

      for(int i = 0; i < data.length; i++) {
         int c = data[i] & 0xff;

         // A '~' starts the end mark, and nothing after it is read.
         if(c == '~') {
            break;
         }
         else if(c == 'z' && cnt == 0) {
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
         }
         else if(c >= '!' && c <= 'u') {
            group[cnt++] = c - '!';

            if(cnt == 5) {
               writeGroup(out, group, 4);
               cnt = 0;
            }
         }
      }

      // A partial group of cnt characters stands for cnt - 1 bytes. Padding with 84 (the digit
      // 'u') makes the truncated word round to the right bytes. A single leftover character gives
      // nothing.
      if(cnt > 1) {
         for(int k = cnt; k < 5; k++) {
            group[k] = 84;
         }

         writeGroup(out, group, cnt - 1);
      }

      return out.toByteArray();
   }

   private static void writeGroup(ByteArrayOutputStream out, int[] group, int n) {
      long word = 0;

      for(int k = 0; k < 5; k++) {
         word = word * 85 + group[k];
      }

      for(int k = 0; k < n; k++) {
         // The shifts 24, 16, 8 and 0 take the word's bytes from most to least significant.
         out.write((int) (word >>> (24 - k * 8)) & 0xff);
      }
   }

   /**
    * Encode bytes as hex digits, two a byte.
    */
   public static String encodeAsciiHex(byte[] data) {
      StringBuilder buf = new StringBuilder(data.length * 2);

      for(int i = 0; i < data.length; i++) {
         // Masking after the shift undoes sign extension, so the byte -1 gives "ff".
         buf.append(HEX[(data[i] >> 4) & 0xf]);
         buf.append(HEX[data[i] & 0xf]);
      }

      return buf.toString();
   }

   /**
    * Write bytes as hex digits, two a byte, in lines of 64 characters.
    */
   public static void writeAsciiHex(PrintWriter writer, byte[] data) {
      String hex = encodeAsciiHex(data);

      // Each line of 64 characters holds 32 bytes.
      for(int i = 0; i < hex.length(); i += 64) {
         writer.println(hex.substring(i, Math.min(hex.length(), i + 64)));
      }
   }

   /**
    * Decode hex digits (white space is ignored) to bytes.
    */
   public static byte[] decodeAsciiHex(String str) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int hi = -1;

      for(int i = 0; i < str.length(); i++) {
         // White space and any other non-hex characters are skipped. A final unpaired digit is
         // dropped.
         int d = Character.digit(str.charAt(i), 16);

         if(d < 0) {
            continue;
         }

         if(hi < 0) {
            hi = d;
         }
         else {
            out.write((hi << 4) | d);
            hi = -1;
         }
      }

      return out.toByteArray();
   }

   private static final char[] HEX = "0123456789abcdef".toCharArray();
}
