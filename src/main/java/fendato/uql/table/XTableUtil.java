package fendato.uql.table;

import java.nio.ByteBuffer;

/**
 * Writes and reads the values of column storages in buffers.
 */
public class XTableUtil {
   /**
    * Write a char.
    */
   public static void writeChar(ByteBuffer buf, int val) {
      buf.putChar((char) val);
   }

   /**
    * Read a char.
    */
   public static char readChar(ByteBuffer buf) {
      return buf.getChar();
   }

   /**
    * Write a long.
    */
   public static void writeLong(ByteBuffer buf, long val) {
      buf.putLong(val);
   }

   /**
    * Read a long.
    */
   public static long readLong(ByteBuffer buf) {
      return buf.getLong();
   }

   /**
    * Write a double.
    */
   public static void writeDouble(ByteBuffer buf, double val) {
      buf.putDouble(val);
   }

   /**
    * Read a double.
    */
   public static double readDouble(ByteBuffer buf) {
      return buf.getDouble();
   }

   /**
    * Write a float.
    */
   public static void writeFloat(ByteBuffer buf, float val) {
      buf.putFloat(val);
   }

   /**
    * Read a float.
    */
   public static float readFloat(ByteBuffer buf) {
      return buf.getFloat();
   }

   /**
    * Write a string, null as length -1.
    */
   public static void writeString(ByteBuffer buf, String str) {
      if(str == null) {
         buf.putInt(-1);
         return;
      }

      buf.putInt(str.length());

      for(int i = 0; i < str.length(); i++) {
         buf.putChar(str.charAt(i));
      }
   }

   /**
    * Read a string.
    */
   public static String readString(ByteBuffer buf) {
      int len = buf.getInt();

      if(len < 0) {
         return null;
      }

      char[] chars = new char[len];

      for(int i = 0; i < len; i++) {
         chars[i] = buf.getChar();
      }

      return new String(chars);
   }

   /**
    * Get the number of bytes of a string in a buffer.
    */
   public static int length(String str) {
      return 4 + (str == null ? 0 : 2 * str.length());
   }

   /**
    * Get the number of bytes of the first values of a boolean array.
    */
   public static int length(boolean[] arr, int count) {
      return 2 + (count + 7) / 8;
   }

   /**
    * Write the first values of a boolean array as bits.
    */
   public static void writeBoolean(boolean[] arr, int count, ByteBuffer buf) {
      buf.putChar((char) count);

      for(int i = 0; i < count; i += 8) {
         int b = 0;

         for(int j = 0; j < 8 && i + j < count; j++) {
            if(arr[i + j]) {
               b |= 1 << j;
            }
         }

         buf.put((byte) b);
      }
   }

   /**
    * Read a boolean array written as bits.
    */
   public static boolean[] readBoolean(ByteBuffer buf) {
      int count = buf.getChar();
      boolean[] arr = new boolean[count];

      for(int i = 0; i < count; i += 8) {
         int b = buf.get();

         for(int j = 0; j < 8 && i + j < count; j++) {
            arr[i + j] = (b & (1 << j)) != 0;
         }
      }

      return arr;
   }
}
