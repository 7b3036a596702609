package fendato.analytic.web.flash.flashgen;

import fendato.report.internal.Common;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This tag represents an image.  
 */
public class DefineBitsJPEG2Tag implements Tag {
   /**
    * ID is the bitmap's character ID, and writeBox also uses ID + 1 for the shape that shows it.
    * Neither ID may be used by another character.
    */
   public DefineBitsJPEG2Tag(Image image, int ID) {
      this.image = image;
      this.ID = ID;
   }

   /**
    * Write the tag to a Flash file.
    * @param writer the property that represents the Flash file.
    * @throws IOException if I/O error occurs.
    */
   public void write(FlashWriter writer) throws IOException {
      //This tag is assumed to be a JPEG.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The tag body is built in memory first because the header needs its byte length before the
      // body is written.
      FlashWriter flashWriter = new FlashWriter(out);
	
      flashWriter.writeWord(ID);
      //write the JPEG encoding table markers (EOI 0xFFD9 + SOI 0xFFD8)
      flashWriter.writeByte((byte)0xFF);
      flashWriter.writeByte((byte)0xD9);
      flashWriter.writeByte((byte)0xFF);
      flashWriter.writeByte((byte)0xD8);
      //write rest of the JPEG data
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      Common.writeJPEG(image, jpeg);
      jpeg.close();
      flashWriter.writeBytes(jpeg.toByteArray());
      // Closing emits the byte FlashWriter still holds back. Reading the buffer before this would
      // drop the last body byte.
      flashWriter.close();
      // 21 is the DefineBitsJPEG2 tag code.
      writer.writeHeader(21, out.toByteArray().length);
      writer.writeBytes(out.toByteArray());
      
      int width = image.getWidth(null);
      int height = image.getHeight(null);
      writeBox(writer, new Rectangle(width*16, height*16)); //-- check whether * 16 is required or not
   }

   /**
    * Write the tag to a Flash file.
    * @param writer the property that represents the Flash file.
    * @param area the area occupied by the tag.
    * @throws IOException if I/O error occurs.
    */
   public void writeBox(FlashWriter writer, Rectangle area) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      FlashWriter flashWriter = new FlashWriter(out);

      int startX = (int)area.getX();
      int startY = (int)area.getY();
      int endX = (int)area.getWidth();
      int endY = (int)area.getHeight();
      // The NumBits fields store the bit count minus 2 in four bits, so each edge delta must fit
      // in 17 signed bits. calculateRequiredBits never returns less than 3, so the stored value is
      // at least 1.
      int deltaXBits = FlashWriter.calculateRequiredBits(endX);
      int deltaYBits = FlashWriter.calculateRequiredBits(endY);

      //Shape ID
      flashWriter.writeWord(ID + 1);
      //ShapeBounds
      flashWriter.writeRectangle(area);
      //ShapeWithStyle
      //FillStyle count
      flashWriter.writeByte((byte)0x01);
      //FillStyle
      flashWriter.writeByte((byte)0x41);
      //Bitmap ID
      flashWriter.writeWord(ID);
      //write Bitmap matrix
      flashWriter.writeByte((byte)0xf8);
      flashWriter.writeByte((byte)0x01);
      flashWriter.writeByte((byte)0x00);
      flashWriter.writeByte((byte)0x00);
      flashWriter.writeByte((byte)0x04);
      flashWriter.writeByte((byte)0x00);
      flashWriter.writeByte((byte)0x00);
      flashWriter.writeByte((byte)0x00);
      flashWriter.writeByte((byte)0x10);
      
      //Begins the ShapeRecord
      //Not an edge
      flashWriter.writeBit(false);
      //State New Styles
      flashWriter.writeBit(false);
      //State Line Style
      flashWriter.writeBit(false);
      //State Fill Style 1
      flashWriter.writeBit(true);
      //State Fill Style 0
      flashWriter.writeBit(false);
      //State Move To
      flashWriter.writeBit(true);
      // The move-to record shares one bit count for both coordinates, so it is sized by the larger
      // of startX and startY.
      int deltaBits = Math.max(FlashWriter.calculateRequiredBits(startX), FlashWriter.calculateRequiredBits(startY));
      flashWriter.writeIntegerBits(deltaBits ,5);
      
      //Start x
      flashWriter.writeIntegerBits(startX, deltaBits);
      //Start y
      flashWriter.writeIntegerBits(startY, deltaBits);
      //Fill Style 1
      flashWriter.writeBit(true);
   
      //Edge Flag
      flashWriter.writeBit(true);
      //Not a Curved edge
      flashWriter.writeBit(true);
      //Num Bits
      flashWriter.writeIntegerBits(deltaXBits - 2, 4);
      //General Line Flag, Vertical Line Flag
      flashWriter.writeBit(false);
      // The general-line flag is clear, so the next bit picks the axis. False means a horizontal
      // edge that carries only a delta X.
      flashWriter.writeBit(false);
      //Delta X
      flashWriter.writeIntegerBits(endX, deltaXBits);
      
      //Edge Flag
      flashWriter.writeBit(true);
      //Not a Curved edge
      flashWriter.writeBit(true);
      //Num Bits
      flashWriter.writeIntegerBits(deltaYBits - 2, 4);
      //General Line Flag, Vertical Line Flag
      flashWriter.writeBit(false);
      flashWriter.writeBit(true);
      //Delta Y
      flashWriter.writeIntegerBits(endY, deltaYBits);
      
      
      //Edge Flag
      flashWriter.writeBit(true);
      //Not a Curved edge
      flashWriter.writeBit(true);
      //Num Bits
      flashWriter.writeIntegerBits(deltaXBits - 2, 4);
      //General Line Flag, Vertical Line Flag
      flashWriter.writeBit(false);
      // The negated deltas bring the outline back, so right, down, left, up closes the rectangle
      // at the move-to point.
      flashWriter.writeBit(false);
      //Delta X
      flashWriter.writeIntegerBits(-endX, deltaXBits);
      
      //Edge Flag
      flashWriter.writeBit(true);
      //Not a Curved edge
      flashWriter.writeBit(true);
      //Num Bits
      flashWriter.writeIntegerBits(deltaYBits - 2, 4);
      //General Line Flag, Vertical Line Flag
      flashWriter.writeBit(false);
      flashWriter.writeBit(true);
      //Delta Y
      flashWriter.writeIntegerBits(-endY, deltaYBits);

      //Everything = 0
      flashWriter.writeIntegerBits(0, 6);
      
      // The six zero bits above end the shape records. Closing emits the held-back last byte that
      // contains them.
      flashWriter.close();
      // 2 is the DefineShape tag code.
      writer.writeHeader(0x0002, out.toByteArray().length);
      writer.writeBytes(out.toByteArray());
      //Shows the defined shape
      new PlaceObject2Tag(ID + 1, 1).write(writer);
   }

   private Image image;
   private int ID;
}
