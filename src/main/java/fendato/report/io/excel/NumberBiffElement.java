package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

/**
 * BIFF element for the <b>NUMBER</b> record: a cell holding a floating
 * point number.
 */
public class NumberBiffElement extends CellBiffElement {
   /**
    * Create a number cell.
    * @param row the row of the cell.
    * @param col the column of the cell.
    * @param xfIdx the index of the cell format.
    * @param value the number.
    */
   public NumberBiffElement(int row, int col, int xfIdx, double value) {
      this(0x0203, 14, row, col, xfIdx, value);
   }

   /**
    * Create a cell record holding a number in another form (RK).
    */
   protected NumberBiffElement(int type, int length, int row, int col,
                               int xfIdx, double value)
   {
      super(type, length, row, col, xfIdx);
      this.value = value;
   }

   /**
    * Create a number cell.
    * @param row the row of the cell.
    * @param col the column of the cell.
    * @param xfIdx the index of the cell format.
    * @param value the number.
    */
   public static NumberBiffElement createNumberBiffElement(int row, int col,
                                                           int xfIdx,
                                                           double value)
   {
      return new NumberBiffElement(row, col, xfIdx, value);
   }

   @Override
   public void write(DataOutput output) throws IOException {
      output.writeShort(getType());
      output.writeShort(getLength());
      output.writeShort(getRow());
      output.writeShort(getCol());
      output.writeShort(getCellXFIdx());
      output.writeDouble(value);
   }

   /**
    * Get the number of the cell.
    */
   public double getContent() {
      return value;
   }

   /**
    * Set the number of the cell.
    */
   public void setContent(double value) {
      this.value = value;
   }

   private double value;
}
