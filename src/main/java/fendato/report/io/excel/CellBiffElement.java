package fendato.report.io.excel;

import fendato.report.Hyperlink;
import fendato.report.filter.Formula;

import java.io.DataOutput;
import java.io.IOException;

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

   /**
    * Create a text cell: a LABELSST record whose string is kept in the
    * shared string table in BIFF8, a LABEL record in BIFF5.
    */
   public static CellBiffElement createCellBiff(BiffElementsHolder biffs,
                                                int row, int col, int xfIdx,
                                                String value)
   {
      if(BiffConstants.getVersion() != BiffConstants.BIFF8) {
         return new LabelBiffElement(row, col, xfIdx, value);
      }

      final int sst = biffs.getSSTBiffElement().addContent(value);

      return new CellBiffElement(0xFD, 10, row, col, xfIdx) {
         @Override
         public void write(DataOutput output) throws IOException {
            output.writeShort(getType());
            output.writeShort(getLength());
            output.writeShort(getRow());
            output.writeShort(getCol());
            output.writeShort(getCellXFIdx());
            output.writeInt(sst);
         }
      };
   }

   /**
    * Create the hyperlink record (HLINK, BIFF8) of a cell holding a text.
    * @param link the hyperlink, whose link is written as a URL.
    */
   public static CellBiffElement createCellBiff(BiffElementsHolder biffs,
                                                int row, int col, int xfIdx,
                                                String value,
                                                Hyperlink.Ref link)
   {
      String url = link.getLink() == null ? "" : link.getLink();
      final byte[] chars = toUnicodeBytes(url + "\0");

      return new CellBiffElement(0x1B8, 52 + chars.length, row, col, xfIdx) {
         @Override
         public void write(DataOutput output) throws IOException {
            output.writeShort(getType());
            output.writeShort(getLength());
            output.writeShort(getRow());
            output.writeShort(getRow());
            output.writeShort(getCol());
            output.writeShort(getCol());
            output.write(STDLINK, 0, 16);
            output.writeInt(2);
            output.writeInt(0x03); // has a moniker, absolute
            output.write(URL_MONIKER, 0, 16);
            output.writeInt(chars.length);
            output.write(chars, 0, chars.length);
         }
      };
   }

   /**
    * Create a number cell: an RK record for an integer that fits in one, a
    * NUMBER record otherwise.
    */
   public static CellBiffElement createCellBiff(int row, int col, int xfIdx,
                                                double value)
   {
      if(value == Math.rint(value) && Math.abs(value) < (1 << 29)) {
         return new RKBiffElement(row, col, xfIdx, value);
      }

      return new NumberBiffElement(row, col, xfIdx, value);
   }

   /**
    * Create a formula cell over the rows of a scope.
    */
   public static CellBiffElement createCellBiff(int row, int col, int xfIdx,
                                                Formula formula,
                                                FormulaScope scope)
   {
      return new FormulaBiffElement(row, col, xfIdx, formula, scope);
   }

   /**
    * Create empty cells carrying a format: a BLANK record for one cell, a
    * MULBLANK record for more.
    * @param count the number of cells from col on.
    */
   public static CellBiffElement createCellBiff(int row, int col, int xfIdx,
                                                int count)
   {
      if(count <= 1) {
         return new BlankBiffElement(row, col, xfIdx);
      }

      return new MulBlankBiffElement(row, col, col + count - 1, xfIdx);
   }

   // the class ids of the standard link and of the URL moniker
   private static final byte[] STDLINK = {
      (byte) 0xD0, (byte) 0xC9, (byte) 0xEA, 0x79, (byte) 0xF9, (byte) 0xBA,
      (byte) 0xCE, 0x11, (byte) 0x8C, (byte) 0x82, 0x00, (byte) 0xAA, 0x00,
      0x4B, (byte) 0xA9, 0x0B};
   private static final byte[] URL_MONIKER = {
      (byte) 0xE0, (byte) 0xC9, (byte) 0xEA, 0x79, (byte) 0xF9, (byte) 0xBA,
      (byte) 0xCE, 0x11, (byte) 0x8C, (byte) 0x82, 0x00, (byte) 0xAA, 0x00,
      0x4B, (byte) 0xA9, 0x0B};

   private int row;
   private int col;
   private int xfIdx;
}
