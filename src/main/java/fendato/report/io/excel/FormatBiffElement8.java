/*
 * Writes the FORMAT record in the BIFF8 layout, where the character count is a two-byte field and
 * the string follows a flag byte as uncompressed 16-bit characters. Both constructors reach the
 * overridden setFormatString through the superclass, so the count and length are redone in
 * characters.
 */
package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;
import java.text.Format;

public class FormatBiffElement8 extends FormatBiffElement {
  protected FormatBiffElement8(Format format, int idx) {
    super(format, idx);
  }

  protected FormatBiffElement8(String fstr, int idx) {
    super(fstr, idx);
  }

  public void write(DataOutput dout) throws IOException {
    dout.writeShort(getType());
    dout.writeShort(getLength());
    dout.writeShort(getIfmt());
    dout.writeShort(getCch());
    // Format's characters - first byte is flag (0 - compressed or 1 not compressed)
    // *16 bits
    dout.writeByte(1); // format string is not compressed

    byte[] bs = toUnicodeBytes(this.getRgch());

    dout.write(bs, 0, bs.length);
  }

  public void setFormatString(Format format, int idx) {
    super.setFormatString(format, idx);
    // The superclass sets cch to the byte count; this replaces it with the character count.
    setCch(getRgch().length());
    setFormatLength(this.getCch());
  }

  public void setFormatString(String fstr, int idx) {
    super.setFormatString(fstr, idx);
    setCch(getRgch().length());
    setFormatLength(this.getCch());
  }

  protected void setFormatLength(int cch) {
    // Example: "0.00" gives 4*2 + 1 + 4 = 13, that is the ifmt and cch shorts, the flag byte and
    // eight character bytes.
    setLength(cch*2 + 1 + 4);
  }
}
