package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

/**
 * BIFF element for<b>RK</b> record.
 *
 */
public class RKBiffElement extends NumberBiffElement {
   /**
    * Constructor.
    */
   public RKBiffElement(int row, int col, int xfIdx, double value) {
      // The body is 10 bytes: row, column and XF index as shorts, plus a 4-byte RK value.
      super(126, 10, row, col, xfIdx, value);
   }

   public void write(DataOutput output) throws IOException {
      output.writeShort(getType());
      output.writeShort(getLength());
      output.writeShort(getRow());
      output.writeShort(getCol());
      output.writeShort(getCellXFIdx());
      output.writeInt(toRK(getContent()));
   }

   /**
    * Convert the value to an rk number. Always returns 0.
    */
   protected int toRK(double d) {
      return 0;
   }

}
