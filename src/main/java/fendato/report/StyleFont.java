package fendato.report;

import java.awt.Font;
import java.util.StringTokenizer;

/**
 * A font with the extended styles of the report engine: underline,
 * strikethrough, superscript, subscript, shadow, small caps and all caps,
 * and the line styles of the underline and the strikethrough line.
 * The extended style bits are kept here, java.awt.Font gets the plain,
 * bold and italic bits.
 */
public class StyleFont extends Font implements StyleConstants {
   /**
    * Style bits of java.awt.Font.
    */
   private static final int AWT_MASK = Font.BOLD | Font.ITALIC;

   /**
    * Create a font.
    * @param name font name.
    * @param style font style, java.awt.Font styles or'ed with the extended
    * styles of StyleConstants.
    * @param size point size.
    */
   public StyleFont(String name, int style, int size) {
      this(name, style, size, THIN_LINE, THIN_LINE);
   }

   /**
    * Create a font.
    * @param name font name.
    * @param style font style.
    * @param size point size.
    * @param underline line style of the underline.
    * @param strikeline line style of the strikethrough line.
    */
   public StyleFont(String name, int style, int size, int underline,
                    int strikeline) {
      super(name, style & AWT_MASK, size);
      this.xstyle = style;
      this.underline = underline;
      this.strikeline = strikeline;
   }

   /**
    * Create a style font from a font. A StyleFont is copied with its
    * extended styles.
    */
   public StyleFont(Font font) {
      this(font.getName(), font.getStyle(), font.getSize(),
           (font instanceof StyleFont) ? ((StyleFont) font).underline : THIN_LINE,
           (font instanceof StyleFont) ? ((StyleFont) font).strikeline : THIN_LINE);
   }

   /**
    * Get the font style including the extended styles.
    */
   @Override
   public int getStyle() {
      return xstyle;
   }

   /**
    * Check if the font is plain.
    */
   @Override
   public boolean isPlain() {
      return (xstyle & AWT_MASK) == 0;
   }

   /**
    * Check if the font is bold.
    */
   @Override
   public boolean isBold() {
      return (xstyle & Font.BOLD) != 0;
   }

   /**
    * Check if the font is italic.
    */
   @Override
   public boolean isItalic() {
      return (xstyle & Font.ITALIC) != 0;
   }

   /**
    * Get the line style of the underline.
    */
   public int getUnderlineStyle() {
      return underline;
   }

   /**
    * Get the line style of the strikethrough line.
    */
   public int getStrikelineStyle() {
      return strikeline;
   }

   /**
    * Derive a font with another style, keeping the line styles.
    */
   @Override
   public Font deriveFont(int style) {
      return new StyleFont(getName(), style, getSize(), underline, strikeline);
   }

   /**
    * Derive a font with another size, keeping the styles.
    */
   @Override
   public Font deriveFont(float size) {
      return new StyleFont(getName(), xstyle, Math.round(size), underline,
                           strikeline);
   }

   /**
    * Check if two fonts are equal, extended styles included.
    */
   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof Font) || !super.equals(obj)) {
         return false;
      }

      if(!(obj instanceof StyleFont)) {
         return xstyle == ((Font) obj).getStyle();
      }

      StyleFont font = (StyleFont) obj;
      return xstyle == font.xstyle && underline == font.underline &&
         strikeline == font.strikeline;
   }

   /**
    * Hash code.
    */
   @Override
   public int hashCode() {
      return super.hashCode() ^ (xstyle << 8) ^ underline ^ (strikeline << 4);
   }

   /**
    * The string form of this font (see toString(Font)).
    */
   @Override
   public String toString() {
      return toString(this);
   }

   /**
    * Convert a font to a string: name-style-size, where style is PLAIN,
    * BOLD, ITALIC or BOLDITALIC followed by the names of the extended styles
    * joined with '+' (BOLD+UNDERLINE). A StyleFont with extended line styles
    * adds -underline-strikeline (line style numbers).
    * @param font the font, null gives null.
    */
   public static String toString(Font font) {
      if(font == null) {
         return null;
      }

      int style = font.getStyle();
      StringBuilder str = new StringBuilder(font.getName());
      str.append('-');

      switch(style & AWT_MASK) {
      case Font.BOLD:
         str.append("BOLD");
         break;
      case Font.ITALIC:
         str.append("ITALIC");
         break;
      case Font.BOLD | Font.ITALIC:
         str.append("BOLDITALIC");
         break;
      default:
         str.append("PLAIN");
      }

      for(int i = 0; i < XNAMES.length; i++) {
         if((style & XSTYLES[i]) != 0) {
            str.append('+').append(XNAMES[i]);
         }
      }

      str.append('-').append(font.getSize());

      if(font instanceof StyleFont) {
         StyleFont sfont = (StyleFont) font;

         if(sfont.underline != THIN_LINE || sfont.strikeline != THIN_LINE) {
            str.append('-').append(sfont.underline);
            str.append('-').append(sfont.strikeline);
         }
      }

      return str.toString();
   }

   /**
    * Parse a font string created by toString(Font). A string that is not in
    * that form is decoded by java.awt.Font.decode.
    * @param str the font string, null gives null.
    */
   public static Font decode(String str) {
      if(str == null) {
         return null;
      }

      String[] parts = str.split("-");
      int n = parts.length;

      // name-style-size or name-style-size-underline-strikeline
      int sizeIdx = (n >= 5 && isInt(parts[n - 1]) && isInt(parts[n - 2]) &&
                     isInt(parts[n - 3])) ? n - 3 : n - 1;

      if(sizeIdx < 2 || !isInt(parts[sizeIdx])) {
         return new StyleFont(Font.decode(str));
      }

      StringBuilder name = new StringBuilder(parts[0]);

      for(int i = 1; i < sizeIdx - 1; i++) {
         name.append('-').append(parts[i]);
      }

      int style = 0;
      StringTokenizer tok = new StringTokenizer(parts[sizeIdx - 1], "+|");

      while(tok.hasMoreTokens()) {
         style |= parseStyle(tok.nextToken().trim().toUpperCase());
      }

      int size = Integer.parseInt(parts[sizeIdx]);
      int underline = THIN_LINE;
      int strikeline = THIN_LINE;

      if(sizeIdx == n - 3) {
         underline = Integer.parseInt(parts[n - 2]);
         strikeline = Integer.parseInt(parts[n - 1]);
      }

      return new StyleFont(name.toString(), style, size, underline, strikeline);
   }

   /**
    * Get the style bits of a style name.
    */
   private static int parseStyle(String name) {
      if(name.equals("BOLD")) {
         return Font.BOLD;
      }
      else if(name.equals("ITALIC")) {
         return Font.ITALIC;
      }
      else if(name.equals("BOLDITALIC")) {
         return Font.BOLD | Font.ITALIC;
      }

      for(int i = 0; i < XNAMES.length; i++) {
         if(XNAMES[i].equals(name)) {
            return XSTYLES[i];
         }
      }

      return isInt(name) ? Integer.parseInt(name) : 0;
   }

   /**
    * Check if a string is a number.
    */
   private static boolean isInt(String str) {
      if(str.length() == 0) {
         return false;
      }

      for(int i = 0; i < str.length(); i++) {
         if(!Character.isDigit(str.charAt(i))) {
            return false;
         }
      }

      return true;
   }

   private static final int[] XSTYLES = {UNDERLINE, STRIKETHROUGH, SUPERSCRIPT,
                                         SUBSCRIPT, SHADOW, SMALLCAPS, ALLCAPS};
   private static final String[] XNAMES = {"UNDERLINE", "STRIKETHROUGH",
      "SUPERSCRIPT", "SUBSCRIPT", "SHADOW", "SMALLCAPS", "ALLCAPS"};

   private int xstyle;
   private int underline;
   private int strikeline;
}
