package fendato.analytic.web.flash.generator;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Writes Flash-format values to a DataOutput. Multi-byte integers go out little-endian and bit
 * fields most significant bit first. Every byte-level write first pads out a partly filled bit
 * byte, so byte data always starts on a byte boundary.
 */
public class FlashOutputStream {
  public FlashOutputStream(DataOutput out) {
    this.out = out;
  }

  /**
   * Writes the specified byte array to the output stream, the stream will be flushed before
   * writing.
   *
   * @param  bytes  the byte array to be written.
   *
   * @throws  IOException  if an I/O error occurs during writing the bytes.
   */
  public void write(byte[] bytes) throws IOException {
    write(bytes, 0, bytes.length);
  }

  /**
   * Writes the specified byte array to the output stream, the stream will be flushed before
   * writing.
   *
   * @param  bytes   the byte array to be written.
   * @param  offset  the beginning of the byte array.
   * @param  length  the number of elements to write.
   *
   * @throws  IOException  if an I/O error occurs during writing the bytes.
   */
  public void write(byte[] bytes, int offset, int length) throws IOException {
    // Pending bits must go out first, or these bytes would land ahead of earlier bit fields.
    flushTrailingBits();
    out.write(bytes, offset, length);
  }

  /**
   * Writes a single byte to the underlying output stream, the stream will be
   * flushed before writing.
   *
   * @param  v - the byte to write, only the low eight bits are used.
   *
   * @throws IOException - if an I/O error occurs during writing the bytes/
   */
  public void write(int v) throws IOException {
    flushTrailingBits();
    out.write(v);
  }

  /**
   * Writes a boolean bit to the output stream.
   * <pre>
   *   UB[1] - Unsigned bit value.
   * </pre>
   *
   * @param  bit  the boolean bit value to write.
   */
  public void writeBit(boolean bit) throws IOException {
    if(bit) {
      // Bits fill each byte from the high end: the first bit lands at 0x80, the eighth at 0x01.
      lastByte |= (0x01 << (7 - trailingBits));
    }

    trailingBits++;

    // A full byte is written at once, so trailingBits stays 0 to 7 between calls.
    if(trailingBits == 8) {
      out.writeByte(lastByte);
      trailingBits = 0;
      lastByte = 0x00;
    }
  }

  /**
   * Writes bits to the output stream.
   * <pre>
   *   UB[n] - Unsigned bit value.
   * </pre>
   *
   * @param  value  the int value to write.
   * @param  bits   the bits to write.
   */
  public void writeBits(int value, int bits) throws IOException {
    // Moves the low bits of value to the top so the loop emits them high to low; higher bits are
    // dropped. For example, value 5 with bits 3 writes 1, 0, 1, and bits 0 writes nothing.
    value <<= (32 - bits);

    for(int i = 0; i < bits; i++) {
      writeBit(((value & 0x80000000) >>> 31) == 0x01);
      value <<= 1;
    }
  }

  /**
   * Writes a Unsigned eight bit value to the output stream.
   *
   * @param  value  the byte value to write.
   */
  public void writeUI8(int value) throws IOException {
    flushTrailingBits();
    out.writeByte(value);
  }

  /**
   * Writes a Unsigned eight bit value to the output stream.
   *
   * @param  value  the byte value to write.
   */
  public void writeUI8(byte value) throws IOException {
    flushTrailingBits();
    out.writeByte(value);
  }

  /**
   * Writes a Unsigned sixteen bit value to the output stream.
   *
   * @param  value  the int value to write.
   */
  public void writeUI16(int value) throws IOException {
    flushTrailingBits();
    // Little-endian: 0x1234 goes out as 0x34 then 0x12, and anything above 0xFFFF is dropped.
    out.writeByte(value & 0xFF);
    out.writeByte((value >> 8) & 0xFF);
  }

  /**
   * Writes a Unsigned thirty two bit value to the output stream.
   *
   * @param  value  the int value to write.
   */
  public void writeUI32(int value) throws IOException {
    flushTrailingBits();
    // Lowest byte first: 0x12345678 goes out as 78 56 34 12.
    out.writeByte(value & 0xFF);
    out.writeByte((value >> 8) & 0xFF);
    out.writeByte((value >> 16) & 0xFF);
    out.writeByte((value >> 24) & 0xFF);
  }

  /**
   * Writes a Fixed_32 value to the output stream, Fixed_32 means an signed indicator, sixteen bit
   * integer part, and sixteen bit decimal part.
   *
   * @param  value  the float value to write.
   */
  public void writeFixed32(float value) throws IOException {
    // encodeFixed with 32 bits puts the integer part in the upper 16 bits and the sign in bit 31.
    writeUI32(encodeFixed(value, 32));
  }

  /**
   * Writes a null-terminated string in the specified encoding to the output stream. The stream
   * will be flushed before the writing.
   *
   * @param  s         the string to write.
   * @param  encoding  what encoding to use.
   */
  public void writeString(String s, String encoding) throws IOException {
    // The whole string is encoded in memory first so it goes out through write, which pads pending
    // bits; a zero byte then ends it.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    OutputStreamWriter writer = new OutputStreamWriter(bout, encoding);
    writer.write(s, 0, s.length());
    writer.flush();

    write(bout.toByteArray());
    out.writeByte(0);
  }

  /**
   * Writes the specified rectangle to the output stream. The stream will be flushed before the
   * writing.
   *
   * @param  rect  the rectangle to write.
   */
  public void writeRectangle(Rectangle rect) throws IOException {
    // Coordinates are truncated to int, and the max edges are x plus width and y plus height.
    int xmin = (int) rect.getX();
    int ymin = (int) rect.getY();
    int xmax = (int) (rect.getX() + rect.getWidth());
    int ymax = (int) (rect.getY() + rect.getHeight());
    int max = Math.max(Math.max(Math.abs(xmin), Math.abs(xmax)),
                       Math.max(Math.abs(ymin), Math.abs(ymax)));

    // One field width covers all four values and is written in 5 bits ahead of them.
    int bits = calculateRequiredBits(max);
    writeBits(bits, 5);

    writeBits(xmin, bits);
    writeBits(xmax, bits);
    writeBits(ymin, bits);
    writeBits(ymax, bits);
  }

  /**
   * Writes an RGB or RGBA color value to the output stream. The stream will be flushed before
   * the writing.
   *
   * @param  color  the color to write.
   * @param  alpha  <tt>true</tt> to write <code>RGBA</code> values; <tt>false</tt> to write
   *                <code>RGB</code> values.
   */
  public void writeColor(Color color, boolean alpha) throws IOException {
    writeUI8(color.getRed());
    writeUI8(color.getGreen());
    writeUI8(color.getBlue());

    if(alpha) {
      writeUI8(color.getAlpha());
    }
  }

  /**
   * Writes the specified transform matrix to the output stream.
   *
   * @param  transform  the transform matrix to  write.
   * @param  rect       <tt>true</tt> to write scale information; <tt>false</tt> otherwise.
   * @param  skew       <tt>true</tt> to write skew information; <tt>false</tt> otherwise.
   */
  public void writeTransformMatrix(AffineTransform transform, boolean rect, boolean skew)
    throws IOException
  {
    // Scale and skew are each optional and preceded by a presence bit; the translation is always
    // written.
    writeBit(rect);

    if(rect) {
      // The width comes from the encoded fixed-point ints, not from the float values.
      int scaleX = encodeFixed((float) transform.getScaleX(), 32);
      int scaleY = encodeFixed((float) transform.getScaleY(), 32);
      int max = Math.max(Math.abs(scaleX), Math.abs(scaleY));
      int bits = calculateRequiredBits(max);
      writeBits(bits, 5);

      writeBits(scaleX, bits);
      writeBits(scaleY, bits);
    }

    writeBit(skew);

    if(skew) {
      int shearY = encodeFixed((float) transform.getShearY(), 32);
      int shearX = encodeFixed((float) transform.getShearX(), 32);
      int max = Math.max(Math.abs(shearY), Math.abs(shearX));
      int bits = calculateRequiredBits(max);
      writeBits(bits, 5);

      writeBits(shearY, bits);
      writeBits(shearX, bits);
    }

    // Translation is truncated to whole units, with no fixed-point conversion.
    int translateX = (int) transform.getTranslateX();
    int translateY = (int) transform.getTranslateY();
    int max = Math.max(Math.abs(translateX), Math.abs(translateY));
    int bits = calculateRequiredBits(max);
    writeBits(bits, 5);

    writeBits(translateX, bits);
    writeBits(translateY, bits);
  }

  /**
   * Writes the specified color transform to the output stream. The stream will be flushed
   * before the writing.
   *
   * @param  mult  the multipliers to write, or <code>null</code>.
   * @param  add   the add terms to write, or <code>null</code>.
   */
  public void writeColorTransform(float[] mult, int[] add) throws IOException {
    // Holds the largest magnitude across both arrays until it is turned into the shared field
    // width.
    int bits = 0;
    int[] iMult = null;

    if(mult != null) {
      iMult = new int[mult.length];

      for(int i = 0; i < mult.length; i++) {
        // With 16 bits, encodeFixed puts the integer part in the upper 8 bits and the sign in bit
        // 15.
        iMult[i] = encodeFixed(mult[i], 16);
        bits = Math.max(bits, Math.abs(iMult[i]));
      }
    }

    if(add != null) {
      for(int i = 0; i < add.length; i++) {
        bits = Math.max(bits, Math.abs(add[i]));
      }
    }

    bits = calculateRequiredBits(bits);

    writeBit(add != null);
    writeBit(mult != null);
    writeBits(bits, 4);

    if(mult != null) {
      for(int i = 0; i < iMult.length; i++) {
        writeBits(iMult[i], bits);
      }
    }

    if(add != null) {
      for(int i = 0; i < add.length; i++) {
        writeBits(add[i], bits);
      }
    }
  }

  /**
   * Writes the specified flash writable to the output stream. The stream will be flushed
   * before the writing.
   *
   * @param  writable  the flash writable to write.
   */
  public void writeFlashWritable(FlashWritable writable) throws IOException {
    // Pending bits are padded out so the writable starts on a byte boundary; it writes straight to
    // the DataOutput, outside this stream's bit buffer.
    flushTrailingBits();
    writable.writeTo(out);
  }

  /**
   * Cause to be written any buffered or uncommitted data to the output stream.
   *
   * @throws  IOException  if an I/O error occurs during flushing.
   */
  public void flush() throws IOException {
    flushTrailingBits();

    // Only an OutputStream can be flushed; for any other DataOutput, just the pending bit byte is
    // written.
    if(out instanceof OutputStream) {
      ((OutputStream) out).flush();
    }
  }

  /**
   * Returns a signed field width for n by counting shifts until the sign bit flips, plus one for
   * the sign. For 5 or -5 it gives 4, and for 0, 1 or -1 it gives the floor of 3. The result is
   * always 3 to 32.
   */
  private int calculateRequiredBits(int n) {
    boolean nNeg = n < 0;
    int c = 0;

    while(n < 0 == nNeg && c < 30) {
      c++;
      n <<= 1;
    }

    c = 32 - c;
    return c + 1;
  }

  private int encodeFixed(float n, int bits) {
    // Negative values are returned in two's complement, so the top bit of the field holds the sign.
    boolean negative = n < 0;
    n = Math.abs(n);

    // For 32 bits, commaMask is 0xFFFF and intMask is 0xFFFF0000, so the integer part sits in the
    // upper half.
    int commaMask = (int) Math.pow(2, bits / 2) - 1;
    int intMask = commaMask << (bits / 2);
    double intPart = Math.floor(n);
    double decimal = n - intPart;
    int decPart = (int) Math.floor(decimal * (commaMask + 1));

    while(decPart > commaMask) {
      decPart /= 10;
    }

    int value = ((int) intPart << (bits / 2)) & intMask | (decPart & commaMask);
    return negative ? -value : value;
  }

  /**
   * A partly filled byte goes out with its unused low bits as zero, e.g. three 1 bits give 0xE0.
   */
  private void flushTrailingBits() throws IOException {
    if(trailingBits > 0) {
      out.writeByte(lastByte);
      trailingBits = 0;
      lastByte = 0x00;
    }
  }

  private DataOutput out;
  /**
   * trailingBits is always 0 to 7, and lastByte holds only those bits, set from the top down.
   */
  private int trailingBits = 0;
  private int lastByte = 0x00;
}
