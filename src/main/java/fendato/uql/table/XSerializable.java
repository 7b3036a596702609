package fendato.uql.table;

import java.nio.ByteBuffer;

/**
 * A column storage whose values can be written to a buffer and read back,
 * so they can be swapped out of memory.
 */
public interface XSerializable {
   /**
    * Get the number of bytes the values take in a buffer, or -1 if the
    * length is only known while writing.
    */
   public long length();

   /**
    * Check if the values are in memory.
    */
   public boolean isValid();

   /**
    * Check if the values can be written to a buffer.
    */
   public boolean isSerializable();

   /**
    * Read the values back from a buffer. Returns -1 when done, or the
    * number of values read so far if more buffers follow.
    */
   public int validate(ByteBuffer buf);

   /**
    * Write the values to a buffer, if not null, and drop them from memory.
    * Returns -1 when done, or the number of values written so far if more
    * buffers are needed.
    */
   public int invalidate(ByteBuffer buf);
}
