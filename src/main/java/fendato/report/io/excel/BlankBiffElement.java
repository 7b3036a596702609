package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

/**
 * BIFF element for the <b>BLANK</b> record: a cell with a format and no
 * value.
 */
public class BlankBiffElement extends CellBiffElement {
   /**
    * Create a blank cell.
    * @param row the row of the cell.
    * @param col the column of the cell.
    * @param xfIdx the index of the cell format.
    */
   public BlankBiffElement(int row, int col, int xfIdx) {
      super(0x0201, 6, row, col, xfIdx);
   }

   @Override
   public void write(DataOutput output) throws IOException {
      output.writeShort(getType());
      output.writeShort(getLength());
      output.writeShort(getRow());
      output.writeShort(getCol());
      output.writeShort(getCellXFIdx());
   }
}
