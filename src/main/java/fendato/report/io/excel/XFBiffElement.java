package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The XF record (cell or style format) of a format. This class writes the
 * 20 byte record of BIFF8 and the style records of BIFF5;
 * XFCellBiffElement writes the cell records of BIFF5.
 */
public class XFBiffElement extends SeriesBiffElement {
   /**
    * Create the record of a format.
    * @param xfe the format.
    * @param length the length of the body.
    * @param idx the index of the record in the XF table.
    */
   protected XFBiffElement(XFElem xfe, int length, int idx) {
      super(0xE0, length);
      this.xfe = xfe;
      setIndex(idx);
   }

   /**
    * Get the format of the record.
    */
   public XFElem getXFElem() {
      return xfe;
   }

   @Override
   public void write(DataOutput out) throws IOException {
      boolean style = xfe.getType() == XFElem.STYLEXF;
      // protection, the style flag and the parent (0xFFF for a style)
      int flags = (xfe.getLocked() ? 0x01 : 0) | (xfe.getHidden() ? 0x02 : 0) |
         (style ? 0xFFF4 : 0);

      out.writeShort(getType());
      out.writeShort(getLength());
      out.writeShort(xfe.getFontIdx());
      out.writeShort(xfe.getFormatIdx());
      out.writeShort(flags);

      if(getLength() == 16) {
         // BIFF5 style: alignment, colors and no borders
         out.writeShort(xfe.getAlign() | (xfe.getVAlign() << 4) |
                        (style ? 0xF400 : xfe.getAtrValue()));
         out.writeShort(xfe.getForeColorIdx() | (xfe.getBackColorIdx() << 7));
         out.writeShort(xfe.getFillPattern());
         out.writeShort(0);
         out.writeShort(0);
         return;
      }

      int used = xfe.getAtrValue() >> 8; // bits 2-7: format ... protection

      out.writeByte(xfe.getAlign() | (xfe.getVAlign() << 4));
      out.writeByte(xfe.getRotation8());
      out.writeByte(0);
      out.writeByte(style ? 0 : used);
      out.writeInt(line(xfe.getBleft()) | (line(xfe.getBright()) << 4) |
                   (line(xfe.getBtop()) << 8) | (line(xfe.getBbottom()) << 12) |
                   ((xfe.getBcleft() & 0x7F) << 16) |
                   ((xfe.getBcright() & 0x7F) << 23));
      out.writeInt((xfe.getBctop() & 0x7F) | ((xfe.getBcbottom() & 0x7F) << 7) |
                   ((xfe.getFillPattern() & 0x3F) << 26));
      out.writeShort((xfe.getForeColorIdx() & 0x7F) |
                     ((xfe.getBackColorIdx() & 0x7F) << 7));
   }

   /**
    * Map a line style of the report to the border type of Excel.
    */
   static int line(int style) {
      for(int i = 0; i < STYLE_LINE.length; i++) {
         if(STYLE_LINE[i] == style) {
            return EXCEL_LINE[i];
         }
      }

      return 0x07;
   }

   // the line styles of the report and the border types they map to
   private static final int[] STYLE_LINE = {
      0x000000, 0x081000, 0x041000, 0x01001, 0x01002, 0x01003, 0x02003,
      0x06002, 0x0A002, 0x06003, 0x0A003, 0x01011, 0x01031, 0x01061, 0x01091
   };
   private static final int[] EXCEL_LINE = {
      0x000, 0x007, 0x007, 0x001, 0x002, 0x005, 0x006,
      0x001, 0x001, 0x001, 0x001, 0x004, 0x003, 0x003, 0x007
   };

   protected XFElem xfe;
}
