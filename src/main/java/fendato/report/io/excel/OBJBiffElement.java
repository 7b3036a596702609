package fendato.report.io.excel;

import java.awt.Color;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A drawing object of the sheet (OBJ record): its type, its number and its
 * place, anchored to cells with offsets in 1/1024 of a column and 1/256 of
 * a row. The data of the object follows the record (see
 * ImdataBiffElement). Objects are written in BIFF5 files; a BIFF8 file
 * would need them as drawing records, which are not written, so there the
 * object is left out.
 */
public abstract class OBJBiffElement extends AbstractBiffElement {
   /**
    * A chart object.
    */
   public static final int CHART = 5;
   /**
    * A picture object.
    */
   public static final int PICTURE = 8;

   /**
    * Create an object record.
    */
   protected OBJBiffElement() {
      super(0x5D, 60);
   }

   /**
    * Create an object record of a type and a body length.
    */
   protected OBJBiffElement(short type, short length) {
      super(type, length);
   }

   /**
    * Set the type of the object.
    */
   public void setObjectType(int type) {
      this.otype = type;
   }

   /**
    * Get the type of the object.
    */
   public int getObjectType() {
      return otype;
   }

   /**
    * Set the number of the object.
    */
   public void setIndex(int index) {
      this.index = index;
   }

   /**
    * Set the foreground color of the object.
    */
   public void setForeground(Color color) {
      this.foreground = color;
   }

   /**
    * Set the background color of the object.
    */
   public void setBackground(Color color) {
      this.background = color;
   }

   /**
    * Set the column of the left edge.
    */
   public void setColLeft(int col) {
      colL = col;
   }

   /**
    * Set the column of the right edge.
    */
   public void setColRight(int col) {
      colR = col;
   }

   /**
    * Set the row of the top edge.
    */
   public void setRowTop(int row) {
      rwT = row;
   }

   /**
    * Set the row of the bottom edge.
    */
   public void setRowBottom(int row) {
      rwB = row;
   }

   /**
    * Set the offset of the left edge in its column.
    */
   public void setDxL(int dx) {
      dxL = dx;
   }

   /**
    * Set the offset of the right edge in its column.
    */
   public void setDxR(int dx) {
      dxR = dx;
   }

   /**
    * Set the offset of the top edge in its row.
    */
   public void setDyT(int dy) {
      dyT = dy;
   }

   /**
    * Set the offset of the bottom edge in its row.
    */
   public void setDyB(int dy) {
      dyB = dy;
   }

   /**
    * Check if the object is written: only in BIFF5 files.
    */
   protected boolean isWritten() {
      return BiffConstants.getVersion() != BiffConstants.BIFF8;
   }

   @Override
   public int getBinaryLength() {
      return isWritten() ? super.getBinaryLength() + getDataLength() : 0;
   }

   @Override
   public void write(DataOutput out) throws IOException {
      if(!isWritten()) {
         return;
      }

      out.writeShort(getType());
      out.writeShort(getLength());
      writeHead(out, PICTURE);
      writeData(out);
   }

   /**
    * Write the body of the OBJ record (without its type and length) for
    * the object type: the common part, then the fields of a chart or of a
    * picture.
    */
   protected void writeHeadBinary(DataOutput out) throws IOException {
      writeHead(out, otype);
   }

   /**
    * Write the body of the OBJ record as an object of a type.
    */
   private void writeHead(DataOutput out, int type) throws IOException {
      out.writeInt(1); // one object
      out.writeShort(type);
      out.writeShort(index + 1);
      out.writeShort(0x0614); // visible, printable
      out.writeShort(colL);
      out.writeShort(Math.max(0, dxL));
      out.writeShort(rwT);
      out.writeShort(Math.max(0, dyT));
      out.writeShort(colR);
      out.writeShort(Math.max(0, dxR));
      out.writeShort(rwB);
      out.writeShort(Math.max(0, dyB));
      out.writeShort(0); // no macro
      out.write(new byte[6], 0, 6);
      // fill and line: automatic
      out.write(new byte[] {0x09, 0x08, 0x00, 0x01, 0x08, 0x00, 0x00, 0x01},
                0, 8);
      out.writeShort(0); // frame style

      if(type == CHART) {
         out.writeShort(0);
         out.write(new byte[16], 0, 16);
      }
      else {
         out.writeShort(9); // bitmap
         out.write(new byte[14], 0, 14);
      }
   }

   /**
    * Get the length of the records of the object's data, none here.
    */
   protected int getDataLength() {
      return 0;
   }

   /**
    * Write the records of the object's data, none here.
    */
   protected void writeData(DataOutput out) throws IOException {
   }

   private int otype = PICTURE;
   private int index;
   private int colL, colR, rwT, rwB, dxL, dxR, dyT, dyB;
   protected Color foreground, background;
}
