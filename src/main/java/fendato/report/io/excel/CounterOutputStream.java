/*
 * Counts the bytes that DataOutput writes would produce without storing or forwarding any of them,
 * so a record's size can be measured by writing it here. size returns the running total, which
 * stops at Integer.MAX_VALUE instead of wrapping.
 */
package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

public class CounterOutputStream extends FilterOutputStream implements DataOutput {
   public CounterOutputStream() {
      // There is no underlying stream, so the overrides below only add to written, and flush does
      // nothing.
      super(null);
   }

   private void incCount(int value) {
      // An overflowing sum goes negative, so it is clamped to Integer.MAX_VALUE.
      int temp = written + value;
      if(temp < 0) {
         temp = Integer.MAX_VALUE;
      }

      written = temp;
   }

   public synchronized void write(int b) throws IOException {
      incCount(1);
   }

   public synchronized void write(byte b[], int off, int len) throws IOException {
      incCount(len);
   }

   public void flush() throws IOException { }

   public final void writeBoolean(boolean v) throws IOException {
      incCount(1);
   }

   public final void writeByte(int v) throws IOException {
      incCount(1);
   }

   public final void writeShort(int v) throws IOException {
      incCount(2);
   }

   public final void writeChar(int v) throws IOException {
      incCount(2);
   }

   public final void writeInt(int v) throws IOException {
      incCount(4);
   }

   public final void writeLong(long v) throws IOException {
      incCount(8);
   }

   public final void writeFloat(float v) throws IOException {
      writeInt(Float.floatToIntBits(v));
   }

   public final void writeDouble(double v) throws IOException {
      writeLong(Double.doubleToLongBits(v));
   }

   public final void writeBytes(String s) throws IOException {
      incCount(s.length());
   }

   public final void writeChars(String s) throws IOException {
       incCount(s.length() * 2);
   }

   public final void writeUTF(String str) throws IOException {
      incCount(writeUTF(str, this));
   }

   /**
    * Returns the modified UTF-8 size: 1 byte for characters 1 to 127, 2 bytes for 0 and for 128 to
    * 2047, 3 bytes above that, plus 2 length bytes. For example, "aé€" gives 1 + 2 + 3 + 2 = 8.
    */
   static int writeUTF(String str, DataOutput out) throws IOException {
      int strlen = str.length();
      int utflen = 0;

      char[] chararr = new char[strlen];
      str.getChars(0, strlen, chararr, 0);

      int c;

      for(int i = 0 ; i < strlen ; i++) {
         c = chararr[i];

         if((c >= 0x0001) && (c <= 0x007F)) {
            utflen++;
         }
         else if (c > 0x07FF) {
            utflen += 3;
         }
         else {
            utflen += 2;
         }
      }

      // An encoding longer than 65535 bytes cannot carry a 2-byte length, so it is rejected.
      if(utflen > 65535) {
         throw new UTFDataFormatException();
      }

      return utflen + 2;
   }

   public final int size() {  return written; }

   protected int written;
}
