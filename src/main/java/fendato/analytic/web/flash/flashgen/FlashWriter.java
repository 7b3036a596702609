package fendato.analytic.web.flash.flashgen;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * This class assists with the writing of data to an OutputStream.
 */
public class FlashWriter {
   /**
    * Output lags one byte behind. writeByte keeps the newest byte in lastByte so writeBit can
    * still set bits in it, and writes it out only when the next byte starts or on flush.
    */
   public FlashWriter(OutputStream out) {
      this.out = out;
   }

   /**
    * Generate the Flash header.
    * @param length the output length.
    * @throws IOException if I/O error occurs.
    */
   public void writeFlashHeader(int length) throws IOException {
      // "CWS" marks a compressed file. Version 6 follows, then the 32-bit little-endian length.
      writeByte((byte)'C'); //signature
      writeByte((byte)'W');
      writeByte((byte)'S');
      writeByte((byte)6);
      writeLongWord(length);
   }

   public void writeBit(boolean bit) throws IOException {
      // When the current byte is full or fresh, start a new zero byte to fill.
      if(bytePosition == 8) {
         writeByte((byte)0);
      }

      // Bits fill from the most significant end, and bytePosition counts the bits still free.
      bytePosition--;

      if(bit == VERTICAL_LINE) {
         byte b = (byte)Math.pow(2, bytePosition);
         lastByte |= b;
      }

      // Once the byte is full, the next bit starts a new byte. A writeByte after partial bits also
      // starts a new byte, so bit fields are zero-padded to a byte boundary.
      if(bytePosition == 0) {
         bytePosition = 8;
      }
   }


   public void writeIntegerBits(int value, int numOfBits) throws IOException {
      // This moves the low numOfBits bits to the top and emits them most significant first. Higher
      // bits are dropped, so negative values come out in two's complement: -3 in 4 bits is 1101.
      int tempValue = value << (32 - numOfBits);
      for(int i = 0; i < numOfBits; i++) {
         writeBit((tempValue & MASK) != 0);
         tempValue <<= 1;
      }
   }

   public void writeByte(byte b) throws IOException {
      if(!empty) {
         out.write(lastByte);
      }

      lastByte = b;
      bytePosition = 8;
      empty = false;
   }

   /**
    * The word is little-endian, low byte first, and only the low 16 bits are kept.
    */
   public void writeWord(int i) throws IOException {
      writeByte((byte) i);
      writeByte((byte) (i >> 8));
   }

   /**
    * This is a little-endian 32-bit value.
    */
   public void writeLongWord(int i) throws IOException {
      writeByte((byte)i);
      writeByte((byte)(i >> 8));
      writeByte((byte)(i >> 16));
      writeByte((byte)(i >> 24));
   }

   public void writeBytes(byte[] bytes) throws IOException {
      for(int i = 0; i < bytes.length; i++) {
         writeByte(bytes[i]);
      }
   }

   public void writeBytes(byte[] bytes, int start, int length) throws IOException {
      for (int i = start; i < start + length; i++)
         writeByte(bytes[i]);
   }

   /**
    * WriteHeader will automatically select between short and long headers depending on
    * the amount of data in the tag.
    */
   public void writeHeader(int tagID, int length) throws IOException {
      // Tags under 62 bytes use the short form with the length in the low 6 bits. Otherwise 0x3f
      // in those bits marks a 32-bit length that follows. For example, tag 2 with length 10 gives
      // the word 0x008a.
      if(length < 0x3e) {
         writeWord((tagID << 6) | length);
      } else {
         writeWord((tagID << 6) | 0x3f);
         writeLongWord(length);
      }
   }

   /**
    * Write Rectangle
    */
   public void writeRectangle(Rectangle rec) throws IOException {
      int minX = (int)rec.getMinX();
      int maxX = (int)rec.getMaxX();
      int minY = (int)rec.getMinY();
      int maxY = (int)rec.getMaxY();
      
      // One bit count covers all four fields and is sized by the largest magnitude. For 0, 11000,
      // 0, 8000 that is 15 bits each, 5 + 60 = 65 bits, padded to 9 bytes by the next byte
      // written.
      int maxLength = Math.max(
            Math.max(
               Math.abs(minX),Math.abs(maxX) ),
            Math.max(
               Math.abs(minY),Math.abs(maxY)) );
      
      int numBits = FlashWriter.calculateRequiredBits(maxLength);

      writeIntegerBits(numBits, 5);      
      writeIntegerBits(minX, numBits);
      writeIntegerBits(maxX, numBits); 
      writeIntegerBits(minY, numBits);
      writeIntegerBits(maxY, numBits);
   }

   /**
    * Write Line
    */
   public void writeLine(int hDistance, int vDistance, int numBits, boolean isVertical) throws IOException {
      //Not an edge
      writeBit(false);
      //State New Styles
      writeBit(false);
      //State Line Style
      writeBit(true);
      //State Fill Style 1
      writeBit(false);
      //State Fill Style 0
      writeBit(false);
      //State Move To
      writeBit(true);

      int deltaXBits = FlashWriter.calculateRequiredBits(hDistance);
      int deltaYBits = FlashWriter.calculateRequiredBits(vDistance);
      int numberOfMoveBits = Math.max(deltaXBits, deltaYBits);
      
      //Number of Move bits
      writeIntegerBits(numberOfMoveBits, 5);
      //horizontal distance
      writeIntegerBits(hDistance, numberOfMoveBits);
      //vertical distance
      writeIntegerBits(vDistance, numberOfMoveBits);

      //Line Style index
      writeBit(true);
      //Edge Flag
      writeBit(true);
      //Not a Curved edge
      writeBit(true);     
      // NumBits holds the bit count minus 2 in four bits. numBits here is the edge delta itself,
      // not a bit count.
      int calculatednumBits = FlashWriter.calculateRequiredBits(numBits);
      writeIntegerBits(calculatednumBits-2, 4);      
      //General Line Flag, Vertical Line Flag
      writeBit(false);
      writeBit(isVertical);      
      writeIntegerBits(numBits, calculatednumBits);
   }

   /**
    * Write Move Delta
    */
   public void moveDelta(int hDistance, int vDistance) throws IOException {
      //Not an edge
      writeBit(false);
      //State New Styles
      writeBit(false);
      //State Line Style
      writeBit(false);
      //State Fill Style 1
      writeBit(false);
      //State Fill Style 0
      writeBit(false);
      //State Move To
      writeBit(true);

      int deltaXBits = FlashWriter.calculateRequiredBits(hDistance);
      int deltaYBits = FlashWriter.calculateRequiredBits(vDistance);
      int numberOfMoveBits = Math.max(deltaXBits, deltaYBits);
      
      //Number of Move bits
      writeIntegerBits(numberOfMoveBits, 5);
      //horizontal distance
      writeIntegerBits(hDistance, numberOfMoveBits);
      //vertical distance
      writeIntegerBits(vDistance, numberOfMoveBits);

   }

   /**
    * Write Edge
    */
   public void writeEdgeWithoutStyle(int numBits, boolean isVertical) throws IOException {
      //Edge Flag
      writeBit(true);
      //Not a Curved edge
      writeBit(true);
      
      // A vertical edge carries only a delta Y, and a horizontal one only a delta X.
      int calculatednumBits = FlashWriter.calculateRequiredBits(numBits);
      writeIntegerBits(calculatednumBits-2, 4);
      //General Line Flag, Vertical Line Flag
      writeBit(false);
      writeBit(isVertical);      
      writeIntegerBits(numBits, calculatednumBits);
   }
   
   /**
    * This style-change record sets fill style 0 and fill style 1 to index 1, each written as a
    * single bit.
    */
   public void changeFillStyle() throws IOException {
      //Not an edge
      writeBit(false);
      //State New Styles
      writeBit(false);
      //State Line Style
      writeBit(false);
      //State Fill Style 1
      writeBit(true);
      //State Fill Style 0
      writeBit(true);
      //State Move To
      writeBit(false);
      
      //Fill Style 0
      writeBit(true);
      //Fill Style 1
      writeBit(true);
   }
   
   public void flush() throws IOException {
      // The pending byte is written once and marked as sent; the next bit starts a new byte.
      // Flushing a writer that never received a byte writes nothing.
      if(!empty) {
         out.write(lastByte);
         empty = true;
      }
      bytePosition = 8;
      out.flush();
   }

   public void close() throws IOException {
      flush();
      out.close();
   }

   /**
    * Calculate the required number of bits.
    */
   public static int calculateRequiredBits(int x) {
      boolean isNeg = false;
      if(x < 0)
         isNeg = true;
      int zeroBits = 0;
      
      // This shifts out leading copies of the sign bit, capped at 30 shifts, then adds one sign
      // bit back. For example, 5 and -5 give 4 and 11000 gives 15, while 0, 1 and -1 all give the
      // minimum of 3.
      while(((x < 0) ? true : false) == isNeg && zeroBits < 30) {
         x = x<<1;
         zeroBits++;
      }

      return (32 - zeroBits + 1);
   }

   /**
    * Get border width in twips.
    */
   public static int getBorderWidthInTwips(int width) {
      // Widths not listed here fall back to 20 twips.
      switch(width) {
         case 0:
            return 0;
         case 0x1001:
            return 20;      
         case 0x1002:
            return 40;
         case 0x1003:
            return 60;
         case 0x1011:
         case 0x1031:
         case 0x1061:
         case 0x1091:
         case 0x2003:
         case 0x6002:
         case 0x6003:
         case 0xA002:
         case 0xA003:
            return 20;
         case 0x41000:
            return 5;
         case 0x81000:
            return 10;
      }
      return 20;
   }

   /**
    * Encode a String in the specified character encoding.
    * @param text the string to encode.
    * @param charset the text will be converted to a sequence of bytes using 
    *                the character encoding with this name.
    * @return the text encoded in the given character encoding.
    * @throws IOException If the given charset is not supported or the text
    *         cannot be encoded.
    */
   public static byte[] encodeText(String text, String charset)
      throws IOException
   {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      OutputStreamWriter writer = new OutputStreamWriter(buffer, charset);
      // No terminator is appended, so callers write the 0 byte themselves. Null text throws a
      // NullPointerException here.
      writer.write(text, 0, text.length());
      writer.close();
      buffer.close();
      return buffer.toByteArray();
   }

   public static final boolean HORIZONTAL_LINE = false;
   public static final boolean VERTICAL_LINE = true;
   public static final String UTF8 = "UTF-8";
   public static final String UTF16 = "UTF-16LE";
   private byte bytePosition = 8;
   private OutputStream out;
   private byte lastByte;
   private boolean empty = true;

   private static final int MASK = 0x80000000;
}
