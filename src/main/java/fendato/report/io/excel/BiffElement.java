package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A record (or a run of records) of an Excel BIFF stream.
 */
public interface BiffElement {
   /**
    * Write the record, header included.
    */
   public void write(DataOutput output) throws IOException;

   /**
    * Get the number of bytes the record takes in the stream, header
    * included.
    */
   public int getBinaryLength();
}
