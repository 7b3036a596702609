package fendato.analytic.web.flash.generator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * AbstractFlashWritable is the base of flash writables that buffer their
 * data in memory before it is written out.
 */
public abstract class AbstractFlashWritable implements FlashWritable
{
   /**
    * Each instance owns one in-memory buffer; everything written through getOutputStream lands
    * there.
    */
   protected AbstractFlashWritable()
   {
      buffer = new ByteArrayOutputStream();
      stream = new FlashOutputStream(new DataOutputStream(buffer));
   }

   /**
    * Gets the data bytes.
    */
   protected byte[] getDataBytes()
   {
      // Bits still pending in the FlashOutputStream are missing from this copy unless that stream
      // was flushed first.
      return buffer.toByteArray();
   }

   /**
    * Gets the stream to write to.
    */
   protected FlashOutputStream getOutputStream()
   {
      return stream;
   }

   private ByteArrayOutputStream buffer = null;
   private FlashOutputStream stream = null;
}
