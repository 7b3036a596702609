package fendato.report.composition.emv.store;

import fendato.report.composition.emv.RowSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.BitSet;

/**
 * RowSetStrategy stores a row set as the number of its 64 bit words in four
 * bytes, then the words, row n at bit n.
 */
public class RowSetStrategy extends StorageStrategy {
   @Override
   public Object read(ReadableByteChannel channel) throws IOException {
      int count = readBytes(channel, 4).getInt();
      ByteBuffer buf = readBytes(channel, count * 8);
      long[] words = new long[count];

      for(int i = 0; i < count; i++) {
         words[i] = buf.getLong();
      }

      return new RowSet(BitSet.valueOf(words));
   }

   @Override
   public void write(Object value, WritableByteChannel channel) throws IOException {
      long[] words = ((RowSet) value).getBits().toLongArray();
      ByteBuffer buf = allocate(4 + words.length * 8);
      buf.putInt(words.length);

      for(int i = 0; i < words.length; i++) {
         buf.putLong(words[i]);
      }

      writeBytes(buf, channel);
   }
}
