/*
 * Stores any java.util.Date as its epoch milliseconds in eight big-endian bytes and reads them
 * back as a java.sql.Time, throwing EOFException if the channel ends early.
 */
package fendato.report.composition.emv.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * TimeStrategy stores time values as their milliseconds, read as java.sql.Time.
 */
public class TimeStrategy extends StorageStrategy {
   @Override
   public Object read(ReadableByteChannel channel) throws IOException {
      ByteBuffer buf = readBytes(channel, 8);
      return new java.sql.Time(buf.getLong());
   }

   @Override
   public void write(Object value, WritableByteChannel channel) throws IOException {
      ByteBuffer buf = allocate(8);
      // The date part is kept, so the full milliseconds come back unchanged.
      buf.putLong(((java.util.Date) value).getTime());
      writeBytes(buf, channel);
   }
}
