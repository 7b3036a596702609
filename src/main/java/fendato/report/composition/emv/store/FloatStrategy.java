/*
 * Stores any Number as a four-byte big-endian float and reads it back as a Float, throwing
 * EOFException if the channel ends before four bytes.
 */
package fendato.report.composition.emv.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * FloatStrategy stores float values in four bytes.
 */
public class FloatStrategy extends StorageStrategy {
   @Override
   public Object read(ReadableByteChannel channel) throws IOException {
      ByteBuffer buf = readBytes(channel, 4);
      return Float.valueOf(buf.getFloat());
   }

   @Override
   public void write(Object value, WritableByteChannel channel) throws IOException {
      ByteBuffer buf = allocate(4);
      // A Double is narrowed, so 0.1 comes back as 0.1f.
      buf.putFloat(((Number) value).floatValue());
      writeBytes(buf, channel);
   }
}
