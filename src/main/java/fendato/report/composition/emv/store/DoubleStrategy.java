/*
 * Stores any Number as an eight-byte big-endian double and reads it back as a Double, throwing
 * EOFException if the channel ends first.
 */
package fendato.report.composition.emv.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * DoubleStrategy stores double values in eight bytes.
 */
public class DoubleStrategy extends StorageStrategy {
   @Override
   public Object read(ReadableByteChannel channel) throws IOException {
      ByteBuffer buf = readBytes(channel, 8);
      return Double.valueOf(buf.getDouble());
   }

   @Override
   public void write(Object value, WritableByteChannel channel) throws IOException {
      ByteBuffer buf = allocate(8);
      // An Integer 3 is written as 3.0 and read back as a Double.
      buf.putDouble(((Number) value).doubleValue());
      writeBytes(buf, channel);
   }
}
