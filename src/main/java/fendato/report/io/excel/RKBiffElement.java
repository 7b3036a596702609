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
      super(BiffConstants.RK, 10, row, col, xfIdx, value);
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
    * Convert the value to an rk number: a 30 bit integer (bit 1 set), the
    * same times 100 (bits 0 and 1 set), or the high 30 bits of the double,
    * times 100 when that keeps it exact (bit 0 set).
    */
   protected int toRK(double d) {
      if(d == Math.rint(d) && Math.abs(d) < (1 << 29)) {
         return ((int) d << 2) | 0x02;
      }

      double d100 = d * 100;

      if(d100 == Math.rint(d100) && Math.abs(d100) < (1 << 29)) {
         return ((int) d100 << 2) | 0x03;
      }

      long bits = Double.doubleToLongBits(d);

      if((bits & 0x3FFFFFFFFL) != 0 &&
         (Double.doubleToLongBits(d100) & 0x3FFFFFFFFL) == 0)
      {
         return ((int) (Double.doubleToLongBits(d100) >> 32) & 0xFFFFFFFC) | 0x01;
      }

      return (int) (bits >> 32) & 0xFFFFFFFC;
   }

}
