package fendato.report.io.excel;

import fendato.report.StyleFont;

import java.awt.Color;
import java.text.Format;

/**
 * The attributes of a cell format (XF record): font, number format,
 * alignment, rotation, borders and fill, with the font, format and colors
 * kept as indexes into the tables of the workbook.
 */
public class XFElem {
   /**
    * A cell format.
    */
   public static final int CELLXF = 0;
   /**
    * A style format.
    */
   public static final int STYLEXF = 1;

   /**
    * Create a format of the workbook's tables.
    * @param biffs the tables of the workbook.
    * @param type CELLXF or STYLEXF.
    */
   public XFElem(BiffElementsHolder biffs, int type) {
      this.biffs = biffs;
      this.type = type;
   }

   /**
    * Create a copy of a format.
    */
   public XFElem(XFElem xf) {
      biffs = xf.biffs;
      type = xf.type;
      fontIdx = xf.fontIdx;
      formatIdx = xf.formatIdx;
      locked = xf.locked;
      hidden = xf.hidden;
      align = xf.align;
      valign = xf.valign;
      wrapped = xf.wrapped;
      rotation = xf.rotation;
      foreColorIdx = xf.foreColorIdx;
      backColorIdx = xf.backColorIdx;
      fillPattern = xf.fillPattern;
      btop = xf.btop;
      bbottom = xf.bbottom;
      bleft = xf.bleft;
      bright = xf.bright;
      bctop = xf.bctop;
      bcbottom = xf.bcbottom;
      bcleft = xf.bcleft;
      bcright = xf.bcright;
      atrNum = xf.atrNum;
      atrFnt = xf.atrFnt;
      atrAlc = xf.atrAlc;
      atrBdr = xf.atrBdr;
      atrPat = xf.atrPat;
   }

   /**
    * Get the type, CELLXF or STYLEXF.
    */
   public int getType() {
      return type;
   }

   /**
    * Set the font (in the default color).
    */
   public void setFont(StyleFont font) {
      fontIdx = biffs.getFontSeriesBiffElement().addFont(font);
   }

   /**
    * Set the font in a color.
    */
   public void setFont(StyleFont font, Color color) {
      fontIdx = biffs.getFontSeriesBiffElement().addFont(
         font, color, biffs.getPaletteBiffElement());
   }

   /**
    * Set the index of the font.
    */
   public void setFontIdx(int idx) {
      fontIdx = idx;
   }

   /**
    * Get the index of the font.
    */
   public int getFontIdx() {
      return fontIdx;
   }

   /**
    * Set the number format.
    */
   public void setFormat(Format format) {
      formatIdx = biffs.getFormatSeriesBiffElement().addFormat(format);
      atrNum = true;
   }

   /**
    * Set the index of the number format.
    */
   public void setFormatIdx(int idx) {
      formatIdx = idx;
   }

   /**
    * Get the index of the number format.
    */
   public int getFormatIdx() {
      return formatIdx;
   }

   /**
    * Check if the cell is locked.
    */
   public boolean getLocked() {
      return locked;
   }

   /**
    * Check if the formula of the cell is hidden.
    */
   public boolean getHidden() {
      return hidden;
   }

   /**
    * Set the horizontal alignment (0 general, 1 left, 2 center, 3 right,
    * 5 justified).
    */
   public void setAlign(int align) {
      this.align = align;
   }

   /**
    * Get the horizontal alignment, with the text wrap flag (8).
    */
   public int getAlign() {
      return (align & 0x07) | (wrapped ? 0x08 : 0);
   }

   /**
    * Set the vertical alignment (0 top, 1 center, 2 bottom, 4 distributed).
    */
   public void setVAlign(int valign) {
      this.valign = valign;
   }

   /**
    * Get the vertical alignment.
    */
   public int getVAlign() {
      return valign;
   }

   /**
    * Set the text justified.
    */
   public void setJustify(boolean justify) {
      if(justify) {
         align = 5;
      }
   }

   /**
    * Set the lines distributed over the height.
    */
   public void setDistributed(boolean distributed) {
      if(distributed) {
         valign = 4;
      }
   }

   /**
    * Set the text wrapped.
    */
   public void setWrapped(boolean wrapped) {
      this.wrapped = wrapped;
   }

   /**
    * Check if the text wraps.
    */
   public boolean isWrapped() {
      return wrapped;
   }

   /**
    * Set the rotation: 90 turns the text counterclockwise, 180 clockwise.
    */
   public void setRotation(int rotation) {
      this.rotation = rotation;
   }

   /**
    * Get the rotation as the orientation of BIFF5 (0 none, 2 counterclockwise,
    * 3 clockwise).
    */
   public int getRotation() {
      return rotation == 90 ? 2 : rotation == 180 ? 3 : 0;
   }

   /**
    * Get the rotation in the degrees of BIFF8 (0-90 counterclockwise, 91-180
    * clockwise).
    */
   public int getRotation8() {
      return rotation;
   }

   /**
    * Exchange the horizontal and vertical alignments, for rotated text.
    */
   public void exchangeAlignment() {
      int h = align;
      align = valign == 0 ? 1 : valign == 1 ? 2 : 3;
      valign = h == 1 ? 2 : h == 2 ? 1 : h == 3 ? 0 : 2;
   }

   /**
    * Set the color of the fill pattern.
    */
   public void setForeColorIdx(Color color) {
      foreColorIdx = biffs.getPaletteBiffElement().getColorIndex(color);
   }

   /**
    * Get the palette index of the fill pattern color.
    */
   public int getForeColorIdx() {
      return foreColorIdx;
   }

   /**
    * Get the palette index of the fill background color.
    */
   public int getBackColorIdx() {
      return backColorIdx;
   }

   /**
    * Set the fill pattern (0 none, 1 solid).
    */
   public void setFillPattern(int pattern) {
      fillPattern = pattern;
   }

   /**
    * Get the fill pattern.
    */
   public int getFillPattern() {
      return fillPattern;
   }

   /**
    * Set the top border, in the line styles of the report.
    */
   public void setBtop(int style) {
      btop = style;
   }

   /**
    * Set the top border and its color.
    */
   public void setBtop(int style, Color color) {
      btop = style;
      bctop = getColorIndex(color);
   }

   /**
    * Set the bottom border.
    */
   public void setBbottom(int style) {
      bbottom = style;
   }

   /**
    * Set the bottom border and its color.
    */
   public void setBbottom(int style, Color color) {
      bbottom = style;
      bcbottom = getColorIndex(color);
   }

   /**
    * Set the left border.
    */
   public void setBleft(int style) {
      bleft = style;
   }

   /**
    * Set the left border and its color.
    */
   public void setBleft(int style, Color color) {
      bleft = style;
      bcleft = getColorIndex(color);
   }

   /**
    * Set the right border.
    */
   public void setBright(int style) {
      bright = style;
   }

   /**
    * Set the right border and its color.
    */
   public void setBright(int style, Color color) {
      bright = style;
      bcright = getColorIndex(color);
   }

   /**
    * Get the top border style.
    */
   public int getBtop() {
      return btop;
   }

   /**
    * Get the bottom border style.
    */
   public int getBbottom() {
      return bbottom;
   }

   /**
    * Get the left border style.
    */
   public int getBleft() {
      return bleft;
   }

   /**
    * Get the right border style.
    */
   public int getBright() {
      return bright;
   }

   /**
    * Get the palette index of the top border color.
    */
   public int getBctop() {
      return bctop;
   }

   /**
    * Get the palette index of the bottom border color.
    */
   public int getBcbottom() {
      return bcbottom;
   }

   /**
    * Get the palette index of the left border color.
    */
   public int getBcleft() {
      return bcleft;
   }

   /**
    * Get the palette index of the right border color.
    */
   public int getBcright() {
      return bcright;
   }

   /**
    * Mark the font as set in this format.
    */
   public void setAtrFnt(boolean atr) {
      atrFnt = atr;
   }

   /**
    * Mark the alignment as set in this format.
    */
   public void setAtrAlc(boolean atr) {
      atrAlc = atr;
   }

   /**
    * Mark the borders as set in this format.
    */
   public void setAtrBdr(boolean atr) {
      atrBdr = atr;
   }

   /**
    * Mark the fill as set in this format.
    */
   public void setAtrPat(boolean atr) {
      atrPat = atr;
   }

   /**
    * Get the flags of the attributes set in this format, in bits 10-15 of
    * the alignment word of BIFF5 (format, font, alignment, border, pattern,
    * protection).
    */
   public int getAtrValue() {
      return (atrNum ? 0x0400 : 0) | (atrFnt ? 0x0800 : 0) |
         (atrAlc ? 0x1000 : 0) | (atrBdr ? 0x2000 : 0) |
         (atrPat ? 0x4000 : 0);
   }

   private int getColorIndex(Color color) {
      return biffs.getPaletteBiffElement().getColorIndex(
         color == null ? Color.black : color);
   }

   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof XFElem)) {
         return false;
      }

      XFElem xf = (XFElem) obj;
      return type == xf.type && fontIdx == xf.fontIdx &&
         formatIdx == xf.formatIdx && locked == xf.locked &&
         hidden == xf.hidden && align == xf.align && valign == xf.valign &&
         wrapped == xf.wrapped && rotation == xf.rotation &&
         foreColorIdx == xf.foreColorIdx && backColorIdx == xf.backColorIdx &&
         fillPattern == xf.fillPattern && btop == xf.btop &&
         bbottom == xf.bbottom && bleft == xf.bleft && bright == xf.bright &&
         bctop == xf.bctop && bcbottom == xf.bcbottom &&
         bcleft == xf.bcleft && bcright == xf.bcright &&
         getAtrValue() == xf.getAtrValue();
   }

   @Override
   public int hashCode() {
      return ((fontIdx * 31 + formatIdx) * 31 + align * 8 + valign) * 31 +
         foreColorIdx + btop + bbottom + bleft + bright;
   }

   private BiffElementsHolder biffs;
   private int type;
   private int fontIdx = 0;
   private int formatIdx = 0;
   private boolean locked = true;
   private boolean hidden = false;
   private int align = 0;
   private int valign = 2;
   private boolean wrapped = false;
   private int rotation = 0;
   private int foreColorIdx = 0x40;
   private int backColorIdx = 0x41;
   private int fillPattern = 0;
   private int btop, bbottom, bleft, bright;
   private int bctop = 0x40, bcbottom = 0x40, bcleft = 0x40, bcright = 0x40;
   private boolean atrNum, atrFnt, atrAlc, atrBdr, atrPat;
}
