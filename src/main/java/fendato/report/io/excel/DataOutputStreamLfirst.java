/*
 * Writes numbers to the wrapped stream low byte first and counts the bytes that pass through its
 * two write methods, so size() tells how many bytes have been written so far. Every wider value is
 * built from writeShort, which writes the low byte and then the next one. For example,
 * writeInt(0x01020304) writes 04 03 02 01.
 */
package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A data output that writes numbers low byte first, the byte order of the
 * BIFF records of Excel files.
 */
public class DataOutputStreamLfirst extends FilterOutputStream
   implements DataOutput
{
   /**
    * Create a data output on a stream.
    */
   public DataOutputStreamLfirst(OutputStream out) {
      super(out);
   }

   /**
    * Get the number of bytes written so far.
    */
   public int size() {
      return written;
   }

   @Override
   public void write(int b) throws IOException {
      out.write(b);
      // The count goes up only after the wrapped stream accepts the byte, so a write that throws
      // adds nothing.
      written++;
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
      // Passes the whole range to the stream in one call instead of one byte at a time, and still
      // counts len bytes.
      written += len;
   }

   @Override
   public void writeBoolean(boolean v) throws IOException {
      write(v ? 1 : 0);
   }

   @Override
   public void writeByte(int v) throws IOException {
      write(v);
   }

   @Override
   public void writeShort(int v) throws IOException {
      write(v & 0xFF);
      write((v >>> 8) & 0xFF);
   }

   @Override
   public void writeChar(int v) throws IOException {
      writeShort(v);
   }

   @Override
   public void writeInt(int v) throws IOException {
      writeShort(v);
      writeShort(v >>> 16);
   }

   @Override
   public void writeLong(long v) throws IOException {
      writeInt((int) v);
      writeInt((int) (v >>> 32));
   }

   @Override
   public void writeFloat(float v) throws IOException {
      writeInt(Float.floatToIntBits(v));
   }

   @Override
   public void writeDouble(double v) throws IOException {
      writeLong(Double.doubleToLongBits(v));
   }

   @Override
   public void writeBytes(String s) throws IOException {
      for(int i = 0; i < s.length(); i++) {
         // The cast keeps only the low 8 bits of each char.
         write((byte) s.charAt(i));
      }
   }

   @Override
   public void writeChars(String s) throws IOException {
      for(int i = 0; i < s.length(); i++) {
         writeChar(s.charAt(i));
      }
   }

   @Override
   public void writeUTF(String s) throws IOException {
      byte[] bytes = s.getBytes("UTF-8");
      // The length comes first as two bytes, low byte first, and counts UTF-8 bytes; only its low
      // 16 bits are kept.
      writeShort(bytes.length);
      write(bytes, 0, bytes.length);
   }

   private int written = 0;
}
