/*
 * Stores a boolean in one byte through the StorageStrategy helpers: write puts 1 for true and 0
 * otherwise, and read turns any nonzero byte back into true.
 */
package fendato.report.composition.emv.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * BooleanStrategy stores boolean values in one byte.
 */
public class BooleanStrategy extends StorageStrategy {
   @Override
   public Object read(ReadableByteChannel channel) throws IOException {
      ByteBuffer buf = readBytes(channel, 1);
      return Boolean.valueOf(buf.get() != 0);
   }

   @Override
   public void write(Object value, WritableByteChannel channel) throws IOException {
      ByteBuffer buf = allocate(1);
      // Anything but Boolean.TRUE, including null or false, is written as 0.
      buf.put((byte) (Boolean.TRUE.equals(value) ? 1 : 0));
      writeBytes(buf, channel);
   }
}
