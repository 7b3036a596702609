package fendato.report.composition.emv.store;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * StorageStrategy writes the values of one type to a channel of an embedded
 * materialized view file, and reads them back, big endian.
 */
public abstract class StorageStrategy {
   /**
    * Read a value.
    */
   public abstract Object read(ReadableByteChannel channel) throws IOException;

   /**
    * Write a value.
    */
   public abstract void write(Object value, WritableByteChannel channel) throws IOException;

   /**
    * Read a number of bytes into a buffer, ready to be read.
    */
   protected static ByteBuffer readBytes(ReadableByteChannel channel, int len)
      throws IOException
   {
      ByteBuffer buf = ByteBuffer.allocate(len);
      buf.order(ByteOrder.BIG_ENDIAN);

      while(buf.hasRemaining()) {
         if(channel.read(buf) < 0) {
            throw new EOFException();
         }
      }

      buf.flip();
      return buf;
   }

   /**
    * Get a buffer to fill with a number of bytes.
    */
   protected static ByteBuffer allocate(int len) {
      ByteBuffer buf = ByteBuffer.allocate(len);
      buf.order(ByteOrder.BIG_ENDIAN);
      return buf;
   }

   /**
    * Write a filled buffer.
    */
   protected static void writeBytes(ByteBuffer buf, WritableByteChannel channel)
      throws IOException
   {
      buf.flip();

      while(buf.hasRemaining()) {
         channel.write(buf);
      }
   }
}
