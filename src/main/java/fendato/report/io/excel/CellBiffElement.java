package fendato.report.io.excel;

/**
 * A record of a worksheet cell: its row, column and the index of its cell
 * format (XF) record.
 */
public abstract class CellBiffElement extends AbstractBiffElement {
   /**
    * Create a cell record.
    * @param type the record type.
    * @param length the length of the body in bytes.
    * @param row the row of the cell.
    * @param col the column of the cell.
    * @param xfIdx the index of the cell format.
    */
   protected CellBiffElement(int type, int length, int row, int col,
                             int xfIdx)
   {
      super(type, length);
      this.row = row;
      this.col = col;
      this.xfIdx = xfIdx;
   }

   /**
    * Get the row of the cell.
    */
   public int getRow() {
      return row;
   }

   /**
    * Set the row of the cell.
    */
   public void setRow(int row) {
      this.row = row;
   }

   /**
    * Get the column of the cell.
    */
   public int getCol() {
      return col;
   }

   /**
    * Set the column of the cell.
    */
   public void setCol(int col) {
      this.col = col;
   }

   /**
    * Get the index of the cell format.
    */
   public int getCellXFIdx() {
      return xfIdx;
   }

   /**
    * Set the index of the cell format.
    */
   public void setCellXFIdx(int xfIdx) {
      this.xfIdx = xfIdx;
   }

   private int row;
   private int col;
   private int xfIdx;
}
