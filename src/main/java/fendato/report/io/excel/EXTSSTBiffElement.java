/*
 * Writes a type 255 record whose 1018-byte body is all zeros. The factory returns an instance only
 * when BiffConstants reports version 8, and null otherwise, so callers must handle null.
 */
package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

public class EXTSSTBiffElement extends AbstractBiffElement {
   private EXTSSTBiffElement() {
      super(255, LENGTH);
   }

   public static EXTSSTBiffElement createEXTSSTBiffElement() {
      if(BiffConstants.getVersion() == 8)
         return new EXTSSTBiffElement();

      return null;
   }

   public void write(DataOutput output) throws IOException {
      output.writeShort(getType());
      output.writeShort(LENGTH);

      // the record body is written as zeros
      for(int i = 0; i < LENGTH; i++) {
         output.write(0);
      }
   }

   static short LENGTH = 1018;
}
