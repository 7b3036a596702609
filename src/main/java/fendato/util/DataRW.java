package fendato.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values as bytes in big-endian order, so that keys made of them
 * compare byte by byte as their values do.
 */
public class DataRW {
   /**
    * Write a byte.
    */
   public static void writeByte(OutputStream out, byte b) throws IOException {
      out.write(b);
   }

   /**
    * Write a character as two bytes.
    */
   public static void writeChar(OutputStream out, char c) throws IOException {
      out.write(c >>> 8);
      out.write(c);
   }

   /**
    * Write a long as eight bytes.
    */
   public static void writeLong(OutputStream out, long v) throws IOException {
      for(int i = 56; i >= 0; i -= 8) {
         out.write((int) (v >>> i));
      }
   }

   /**
    * Write a string as its characters followed by the character 0, so that
    * a string sorts before its own extensions.
    */
   public static void writeString(OutputStream out, String str) throws IOException {
      for(int i = 0; i < str.length(); i++) {
         writeChar(out, str.charAt(i));
      }

      writeChar(out, (char) 0);
   }
}
