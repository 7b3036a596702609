/*
 * Stores any Number as a four-byte big-endian int and reads it back as an Integer, throwing
 * EOFException if the channel ends early.
 */
package fendato.report.composition.emv.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * IntegerStrategy stores integer values in four bytes.
 */
public class IntegerStrategy extends StorageStrategy {
   @Override
   public Object read(ReadableByteChannel channel) throws IOException {
      ByteBuffer buf = readBytes(channel, 4);
      return Integer.valueOf(buf.getInt());
   }

   @Override
   public void write(Object value, WritableByteChannel channel) throws IOException {
      ByteBuffer buf = allocate(4);
      // intValue truncates and wraps: 2.9 is stored as 2, and the long 4294967297 as 1.
      buf.putInt(((Number) value).intValue());
      writeBytes(buf, channel);
   }
}
