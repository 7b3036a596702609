package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

/**
 * BIFF element for<b>ROW</b> record.
 *
 */
public class RowBiffElement extends AbstractBiffElement {
   /**
    * Constructor.
    */
   protected RowBiffElement(int rowNumber, int height, int xfIdx){
      // Defaults the defined column range to 0 through 0xff.
      this(rowNumber, 0, 0xff, height, xfIdx);
   }

   /**
    * Constructor.
    */
   protected RowBiffElement(int rowNumber, int colrangeMIC, int colrangeMAC,
   int height, int xfIdx){
      // The body is 16 bytes: the eight shorts written by write().
      super(520, 16);

      setRowNumber(rowNumber);
      setColRange(colrangeMIC, colrangeMAC);
      setRowHeight(height);
      setRowXFIdx(xfIdx);

      setType(520);  // BIFF ROW
   }

   // override
   public void write(DataOutput data) throws IOException{
      data.writeShort(getType());
      data.writeShort(getLength());
      // writeShort keeps only the low 16 bits, so rows above 65535 and heights above 3276 (65535
      // twips) wrap.
      data.writeShort(rw);
      data.writeShort(colMic);
      data.writeShort(colMac);
      data.writeShort(miyRw);

      data.writeShort(irwMac); // Reserved
      data.writeShort(reserved); // Reserved

      data.writeShort(grbit); // Option flags
      data.writeShort(ixfe); // xf index
   }

   /**
    * Reset current row record.
    */
   public void setRow(int rowNumber, int colrangeMIC, int colrangeMAC,
   int height, int xfIdx){
      setRowNumber(rowNumber);
      setColRange(colrangeMIC, colrangeMAC);
      setRowHeight(height);
      setRowXFIdx(xfIdx);
   }

   /**
    * Set row height.
    */
   public void setRowHeight(int rowHeight) {
      // Multiplying by 20 gives twips, e.g. 15 becomes 300. getRowHeight() divides back to 15.
      miyRw = (int)(rowHeight * RATE);  // row height in twips
   }

   /**
    * Set xf index.
    */
   public void setRowXFIdx(int xfIdx) {
      ixfe = xfIdx;
   }

   /**
    * Set row index.
    */
   public void setRowNumber(int rowIdx) {
      rw = rowIdx;
   }

   /**
    * Set column range. normal numbers.
    */
   public void setColRange(int mic, int mac) {
      colMic = mic;
      colMac = mac;
   }

   /**
    * Get row index.
    */
   public int getRowNumber() {
      return rw;
   }

   public int getRowHeight() {
      return (int)(miyRw/RATE);
   }

   public int getRowXFIdx() {
      return ixfe;
   }

   public static final int DEFAULT_ROW_HEIGHT = 0x8000;

   private int rw; // row number.(0 based)
   private int colMic, colMac;   /* indexes of first defined cell, ...of the last defined... */
   private int grbit = 0x0140;   /* option flags */
   private int ixfe;    /* index to XF entry of this row    */

   private int miyRw;   /* row height       */
   private final int irwMac = 0;
   private final int reserved = 0;

   private final double RATE = 20d;
}
