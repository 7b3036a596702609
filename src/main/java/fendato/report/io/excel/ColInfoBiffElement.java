/*
 * Describes one column-info record covering a column range, with a width and a format index. It
 * writes the record's type and length, then five 16-bit fields and two single bytes. Widths are
 * stored scaled by RATE, and inputs below 9 are raised to 9.
 */
package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

public class ColInfoBiffElement extends AbstractBiffElement {
   public ColInfoBiffElement(int colNo, int colWidth, int colXFIdx) {
      this(colNo, colNo, colWidth, colXFIdx);
   }

   public ColInfoBiffElement(int colFirst, int colLast, int colWidth, int colXFIdx) {
      super(125, 12);
      setColRange(colFirst, colLast);
      setColWidth(colWidth);
      setColXFIdx(colXFIdx);
   }

   public void write(DataOutput output) throws IOException {
      output.writeShort(getType());
      output.writeShort(getLength());
      output.writeShort(colFirst);
      output.writeShort(colLast);
      output.writeShort(coldx);
      output.writeShort(ixfe);
      output.writeShort(grbit);
      // The byte 4 and the reserved zero byte follow the five shorts, which makes the 12-byte body
      // length passed to the superclass.
      output.write(4);
      output.write(reserved);
   }

   public void setColWidth(int width) {
      // Width 5 is raised to 9 and stored as 410. getColWidth then returns 8, since both
      // conversions truncate.
      coldx = (int) (Math.max(width, 9) * RATE);
   }

   public void setColXFIdx(int colXFIdx) {
      this.ixfe = colXFIdx;
   }

   public void setColRange(int colFirst, int colLast) {
      this.colFirst = colFirst;
      this.colLast = colLast;
   }

   public int getColFirst() {
      return colFirst;
   }

   public int getColLast() {
      return colLast;
   }

   public int getColNumber() {
      return colLast;
   }

   public int getColXFIdx() {
      return ixfe;
   }

   public int getColWidth() {
      return (int) (coldx / RATE);
   }

   private int colFirst;
   private int colLast;
   private int coldx;
   private int ixfe;
   private int grbit = 0;

   private final byte reserved = 0;
   private final double RATE = 45.599999999999994;
}
