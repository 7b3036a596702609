/*
 * Writes one cell XF record for an XFElem. After the type and length come eight 16-bit words,
 * written in a fixed order. Private getters pack each word from the element: font and format
 * indexes, lock and hidden flags, alignment and rotation, fill colors and pattern, and border
 * styles and colors. Each border style passes through getBordType, which maps a report line style
 * to an Excel border code through two parallel tables.
 */
package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

/**
 * BIFF element for<b>XF</b> record.
 *
 */
public class XFCellBiffElement extends XFBiffElement {
   /**
    * Constructor.
    */
   protected XFCellBiffElement(XFElem xfe, int idx){
      super(xfe, 16, idx);
   }

   // for control to write
   public void write(DataOutput data) throws IOException {
      data.writeShort(getType());
      data.writeShort(getLength());

      // The words go out in the order of their byte ranges in the record, so reordering these
      // calls would shift every later field.
      data.writeShort(get4_6());
      data.writeShort(get6_8());

      data.writeShort(get8_10());
      data.writeShort(get10_12());
      data.writeShort(get12_14());
      data.writeShort(get14_16());
      data.writeShort(get16_18());
      data.writeShort(get18_20());
   }

   /**
    * For cell xf usage. overwrite.
    */
   public boolean equals(Object obj){
    // This compares against an XFElem rather than another XFCellBiffElement, so a record can be
    // found by its element; any other object gives false.
    if(obj instanceof XFElem){
     return xfe.equals((XFElem)obj);
    }

    return false;
   }

   private int get4_6() {
      return xfe.getFontIdx();
   }

   private int get6_8() {
      return xfe.getFormatIdx();
   }

   private int get8_10() {
      int isCellStylexf = 0;
      int locked = 0;
      int hidden = 0;
      int rotationByIntelligence = 0; // rotation by excel
      int used = 0; // style ref number
      int zero = 0;

      if(xfe.getLocked())
         locked = 1; // 0x0001;

      if(xfe.getHidden())
         hidden = 2;

      // Only bit 0 (locked) and bit 1 (hidden) can ever be set; every other term is zero.
      return
         isCellStylexf |
         locked |
         hidden|
         rotationByIntelligence |
         zero|
         used;
   }

   private int get10_12() {
      int horizontalAlign = xfe.getAlign();
      int vat = (xfe.getVAlign() << 4);
      int textWraped = 0;
      int romanBaseVertical = 0;
      int rotation = xfe.getRotation() << 8;
      int textReserved = xfe.getAtrValue();

      // Example: align 2, valign 1 and rotation 0 give 2 | 0x10 = 0x12. The attribute value is
      // ORed in unshifted, so its bits merge into the same word.
      return
         rotation|
         romanBaseVertical|
         textWraped|
         vat |
         textReserved |
         horizontalAlign;
   }

   private int get12_14() {
      // Example: fore 8 and back 9 give 8 | (9 << 7 = 0x480) = 0x488.
      int foreground = xfe.getForeColorIdx() & 0x7F;
      int background = (xfe.getBackColorIdx() << 7) & 0x1F80;
      int reserved = 0;

      return
         reserved|
         background |
         foreground;
   }

   private int get14_16() {
      int diagonalDash  = 0;
      int diagonal = 0;

      int fillPattern = xfe.getFillPattern();
      // The bottom border's color fills bits 9-15 and its mapped style bits 6-8; the fill pattern
      // is ORed in unmasked.
      int diagonalLineColor = (xfe.getBcbottom() & 0x7F) << 9;
      int diagonalRbdrLine = getBordType(xfe.getBbottom()) & 0x07;

      return
         diagonalDash|
         diagonal |
         diagonalLineColor |

         diagonalRbdrLine<<6 |// use the bottom
         fillPattern;
   }

   /**
    * border control4: byte.
    */
   private int get16_18() {
      // Top, left and right styles take three bits each at shifts 0, 3 and 6, and the top color
      // takes seven bits from bit 9.
      int topBdrLine = getBordType(xfe.getBtop()) & 0x07;
      int leftBdrLine = getBordType(xfe.getBleft()) & 0x07;
      int rightBdrLine = getBordType(xfe.getBright()) & 0x07;

      int topLineColor = xfe.getBctop() & 0x7F;

      return
         topBdrLine|
         leftBdrLine << 3 |
         rightBdrLine << 6 |
         topLineColor<<9;
   }

   /**
    * border control5: byte.
    */
   private int get18_20(){
      int systemUsed = 0; // don't care
      // Left color fills bits 0-6 and right color bits 7-13.
      int leftLineColor = xfe.getBcleft() & 0x7F;
      int rightLineColor = (xfe.getBcright() & 0x7F) << 7;

      return
         systemUsed|
         leftLineColor |
         rightLineColor;
   }

   /**
    * Parallel to excelLine: the style at position i maps to the code at the same position, and
    * several styles share one code.
    */
   private static int[] styleLine = {
    0x000000, 0x081000, 0x041000, 0x01001,
    0x01002, 0x01003, 0x02003,
    0x06002, 0x0A002, 0x06003,
    0x0A003, 0x01011,
    0x01031, 0x01061, 0x01091
   };

   private static int[] excelLine = {
    0x000, 0x007, 0x007, 0x001,
    0x002, 0x005, 0x006,
    0x001, 0x001, 0x001,
    0x001, 0x004,
    0x003, 0x003, 0x007
   };

   /**
    * Map a report line style to the excel border type.
    */
   private int getBordType(int index) {
      // Needs an exact match; any unlisted style falls back to 0x007.
      for(int i = 0; i < styleLine.length; i++)
         if(styleLine[i] == index)
            return excelLine[i];

      return 0x007;
   }
}
