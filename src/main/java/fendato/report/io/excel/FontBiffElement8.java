package fendato.report.io.excel;

import fendato.report.StyleFont;

import java.io.DataOutput;
import java.io.IOException;

/**
 * FontBiffElement8, override method of FontBiffElement that different
 * with type between biff8 and biff5
 *
 */
public class FontBiffElement8 extends FontBiffElement {

  protected FontBiffElement8(StyleFont font, int icv, int idx) {
    super(font, icv, idx);
    // BIFF8 records write the reserved byte as 0.
    setReserve(0);
  }

  public void write(DataOutput dout) throws IOException {
    analyze();

    dout.writeShort(getType());
    dout.writeShort(getLength());
    dout.writeShort(getDyHeight());
    dout.writeShort(getGrbit());
    dout.writeShort(getIcv());
    dout.writeShort(getBls());
    dout.writeShort(getSss());
    dout.writeByte(getUls());
    dout.writeByte(getBFamily());
    dout.writeByte(getBCharSet());
    dout.writeByte(getReserve());
    dout.writeByte(getCch());
    // Font name - first byte is flag (0 - compressed or 1 not compressed)
    // *16 bits
    dout.writeByte(1); // font name is not compressed

    // The name follows the flag byte as 16-bit characters, so cch counts characters, not bytes.
    byte[] bs = toUnicodeBytes(this.getRgch());

    dout.write(bs, 0, bs.length);
  }

  protected void checkFontName() {
    String fontName = getFont().getName();
    Object replace = fontnames.get(fontName.toLowerCase());

    setRgch((replace == null) ? fontName : replace.toString());
    setCch(getRgch().length());
    setType(49);
    // 15 fixed bytes, one flag byte and two bytes per character; "Arial" gives 15 + 10 + 1 = 26.
    setLength(15+getCch()*2+1);
  }
}
