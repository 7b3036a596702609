package fendato.analytic.web.flash.generator;

import java.io.DataOutput;
import java.io.IOException;

/**
 * FlashWritable represents a class that can be written to Flash.
 *
 */
public interface FlashWritable {
   /**
    * Writes its data in Flash format to the specified output stream.
    */
   void writeTo(DataOutput out) throws IOException;
}
