/*
 * Builds and writes a FONT record (type 49) from a StyleFont. The constructor fills the shared
 * name-alias and size-rate tables and stores the font and color index. write then calls analyze,
 * which turns the font's size and style bits into record fields before they are emitted in a fixed
 * order. checkFontName maps the font name to its replacement and sets the record length; setFont
 * and analyze both run it, so it runs again on every write. The static factory returns the BIFF8
 * subclass when BiffConstants reports version 8.
 */
package fendato.report.io.excel;

import fendato.report.StyleConstants;
import fendato.report.StyleFont;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;

public class FontBiffElement extends SeriesBiffElement {
  protected FontBiffElement(StyleFont font, int icv, int idx) {
    super(49, 0);
    // Both tables are static and shared by every instance; each construction puts the same entries
    // again, and a repeated put only replaces an equal value.
    fontrates.put("dialog",DEFAULT_FONT_RATE);
    fontrates.put("comic sans ms", DEFAULT_FONT_RATE);

    fontnames.put("dialog", "Arial");
    fontnames.put("dialoginput", "Courier");
    fontnames.put("serif", "Times");
    fontnames.put("sansserif", "Arial");
    fontnames.put("monospaced", "Courier");
    fontnames.put("timesroman", "Times");
    fontnames.put("courier", "Courier");
    fontnames.put("helvetica", "Arial");

    // checkFontName can be overridden, so a subclass's version runs here, before the subclass
    // constructor body.
    setFont(font, icv);
    setIndex(idx);
    // This name lasts only until write, whose analyze call runs checkFontName and replaces it.
    setRgch("Arial");
  }

  public static FontBiffElement createFontBiffElement(StyleFont font, int idx) {
    return createFontBiffElement(font, DEFAULT_COLORIDX, idx);
  }

  public static FontBiffElement createFontBiffElement(StyleFont font, int icv, int idx) {
    if(BiffConstants.getVersion() == 8) {
      return new FontBiffElement8(font, icv, idx);
    }
    else {
      return new FontBiffElement(font, icv, idx);
    }
  }

  public void write(DataOutput dout) throws IOException {
    // Fields are recomputed from the current font on each call, so font changes made after
    // construction reach the output.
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
    // Five shorts (10 bytes) plus five single bytes make the 15 in checkFontName's length; the
    // name follows as cch bytes in the default charset.
    dout.write(getRgch().getBytes(), 0, getCch());
  }

  public boolean equals(Object o) {
    if(o instanceof StyleFont) {
      // Matches only a StyleFont argument, never another FontBiffElement, and compares it with the
      // stored font.
      return font.equals((StyleFont) o);
    }

    return false;
  }

  public boolean equals(Object o, int icv) {
    return equals(o) && icv==this.icv;
  }

  public void setFont(StyleFont font) {
    setFont(font, 0);
  }

  public void setFont(StyleFont font, int icv) {
    this.font = font;
    this.icv = icv;
    checkFontName();
  }

  protected void analyze() {
    // Example: size 10 at rate 0.9 gives 10 * 20 * 0.9 = 180 after the cast truncates.
    dyHeight = (int) (font.getSize() * 20 * getFontRate());
    grbit = 0;
    bls = 0x190;
    sss = 0;
    uls = 0;

    // low two style bits: 1 = bold, 2 = italic, 3 = bold italic
    int italic = font.getStyle() & 3;

    if(italic == 2 || italic == 3) {
      grbit |= 0x02;
    }
    if((font.getStyle() & StyleConstants.STRIKETHROUGH) == StyleConstants.STRIKETHROUGH) {
      grbit |= 0x08;
    }

    int bold = font.getStyle() & 3;

    // bls stays at the normal 0x190 unless the style has the bold bit.
    if(bold == 1 || bold == 3) {
      bls = 700;
    }

    // Superscript wins when both the superscript and subscript bits are set.
    if((font.getStyle() & StyleConstants.SUPERSCRIPT) == StyleConstants.SUPERSCRIPT) {
      sss |= 0x01;
    }
    else if((font.getStyle() & StyleConstants.SUBSCRIPT) == StyleConstants.SUBSCRIPT) {
      sss |= 0x02;
    }
    else {
      sss |= 0x00;
    }

    if((font.getStyle() & StyleConstants.UNDERLINE) == StyleConstants.UNDERLINE) {
      int style = font.getUnderlineStyle();

      // Any of these five underline styles gives uls 2, and any other underline style gives 1;
      // without the underline bit, uls stays 0.
      if(style == 8195 ||
         style == 24578 ||
         style == 40962 ||
         style == 24579 ||
         style == 40963) {
        uls = 0x02;
      }
      else {
        uls = 0x01;
      }
    }

    checkFontName();
  }

  protected void checkFontName() {
    String fontName = font.getName();
    // The lookup lowercases the name, so "Helvetica" maps to "Arial"; unmapped names pass through
    // unchanged.
    Object replace = fontnames.get(fontName.toLowerCase());

    rgch = (replace == null) ? fontName : replace.toString();
    cch = rgch.getBytes().length;
    setType(49);
    // Example: "Arial" gives cch 5 and length 20.
    setLength(15 + cch);
  }

  protected void setDyHeight(int dyHeight) {
    this.dyHeight = dyHeight;
  }

  protected void setGrbit(int grbit) {
    this.grbit = grbit;
  }

  protected void setIcv(int icv) {
    this.icv = icv;
  }

  protected void setBls(int bls) {
    this.bls = bls;
  }

  protected void setSss(int sss) {
    this.sss = sss;
  }

  protected void setUls(int uls) {
    this.uls = uls;
  }

  protected void setBFamily(int bFamily) {
    this.bFamily = bFamily;
  }

  protected void setBCharSet(int bCharSet) {
    this.bCharSet = bCharSet;
  }

  protected void setCch(int cch) {
    this.cch = cch;
  }

  protected void setReserve(int reserve) {
    this.reserve = reserve;
  }

  protected void setRgch(String s) {
    rgch = s;
  }
  
  /**
   * set font rate, scale font size from java size to microsoft excel size
   * @param rate font rate
   */
  protected void setFontRate(double rate) {
    fontRate = rate;
  }

  protected int getDyHeight() {
    return dyHeight;
  }

  protected int getGrbit() {
    return grbit;
  }

  protected int getIcv() {
    return icv;
  }

  protected int getBls() {
    return bls;
  }

  protected int getSss() {
    return sss;
  }

  protected int getUls() {
    return uls;
  }

  protected int getBFamily() {
    return bFamily;
  }

  protected int getBCharSet() {
    return bCharSet;
  }

  protected int getCch() {
    return cch;
  }

  protected int getReserve() {
    return reserve;
  }

  protected String getRgch() {
    return rgch;
  }

  protected StyleFont getFont() {
    return font;
  }
  
  /**
   * get the font rate according to the given font name
   * font rate is used to scale font size from java size to microsift excel size
   * because these two have different size for same string and same font.
   * @return the font rate
   */
  protected double getFontRate() {
    // A value of -1 means no explicit rate was set; any other value from setFontRate overrides the
    // table.
    if (fontRate != -1) {
      return fontRate;
    }

    // The table is keyed by the font's own name, not its replacement, so only "dialog" and "comic
    // sans ms" get 0.9 and every other name falls back to 0.85.
    Object fontRate = fontrates.get(font.getName().toLowerCase());

    if (fontRate != null) {
      return ((Double) fontRate).doubleValue();
    }
    else {
      return OTHER_FONT_RATE.doubleValue();
    }
  }

  public static int DEFAULT_COLORIDX = 0;
  public static Double OTHER_FONT_RATE = new Double(0.85);
  public static Double DEFAULT_FONT_RATE = new Double(0.9);

  private int dyHeight = 12;  // fontHeight * 20 * fontRate;
  private int grbit = 0x0;
  private int icv = 0;
  /**
   * 0x190 is 400; analyze replaces it with 700 when the style has the bold bit.
   */
  private int bls = 0x190; // normal & bold
  private int sss = 0;
  private int uls = 0;
  private int bFamily = 0;
  private int bCharSet = -122;
  private int cch = 0;
  private int reserve = -44;
  private String rgch;
  private StyleFont font;
  private double fontRate = -1;

  // store the font height rate of diff fonts.
  private static Hashtable fontrates = new Hashtable();

  protected static Hashtable fontnames = new Hashtable();
}
