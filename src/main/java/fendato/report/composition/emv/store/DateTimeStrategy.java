/*
 * Converts date values to and from eight big-endian bytes: write stores the epoch milliseconds of
 * any java.util.Date, and read waits for all eight bytes or throws EOFException.
 */
package fendato.report.composition.emv.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * DateTimeStrategy stores date and time values as their milliseconds, read as java.sql.Timestamp.
 */
public class DateTimeStrategy extends StorageStrategy {
   @Override
   public Object read(ReadableByteChannel channel) throws IOException {
      ByteBuffer buf = readBytes(channel, 8);
      // A plain Date written here comes back as a Timestamp.
      return new java.sql.Timestamp(buf.getLong());
   }

   @Override
   public void write(Object value, WritableByteChannel channel) throws IOException {
      ByteBuffer buf = allocate(8);
      buf.putLong(((java.util.Date) value).getTime());
      writeBytes(buf, channel);
   }
}
