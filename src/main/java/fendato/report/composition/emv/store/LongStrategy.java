/*
 * Stores any Number as an eight-byte big-endian long and reads it back as a Long, throwing
 * EOFException if the channel ends early.
 */
package fendato.report.composition.emv.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * LongStrategy stores long values in eight bytes.
 */
public class LongStrategy extends StorageStrategy {
   @Override
   public Object read(ReadableByteChannel channel) throws IOException {
      ByteBuffer buf = readBytes(channel, 8);
      return Long.valueOf(buf.getLong());
   }

   @Override
   public void write(Object value, WritableByteChannel channel) throws IOException {
      ByteBuffer buf = allocate(8);
      // Fractions are truncated toward zero: 2.9 is stored as 2.
      buf.putLong(((Number) value).longValue());
      writeBytes(buf, channel);
   }
}
