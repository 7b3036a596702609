/*
 * Writes a value as a big-endian four-byte byte count, then its UTF-8 bytes, and reads that layout
 * back as a String.
 */
package fendato.report.composition.emv.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

/**
 * StringStrategy stores strings as the length of their UTF-8 bytes in four
 * bytes, then the bytes.
 */
public class StringStrategy extends StorageStrategy {
   @Override
   public Object read(ReadableByteChannel channel) throws IOException {
      // The prefix counts bytes, not characters: "é" has length 2.
      int len = readBytes(channel, 4).getInt();
      ByteBuffer buf = readBytes(channel, len);
      return new String(buf.array(), 0, len, StandardCharsets.UTF_8);
   }

   @Override
   public void write(Object value, WritableByteChannel channel) throws IOException {
      // Any object is stored as its toString, so it reads back as a String; null throws
      // NullPointerException.
      byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
      ByteBuffer buf = allocate(4 + bytes.length);
      buf.putInt(bytes.length);
      buf.put(bytes);
      writeBytes(buf, channel);
   }
}
