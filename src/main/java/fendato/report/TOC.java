package fendato.report;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * The style of a table of contents: per heading level the font,
 * alignment, indent, leader line and separator, the spacing after each
 * level, and the format of the page numbers. Levels count from 1.
 */
public class TOC implements StyleConstants, Serializable, Cloneable {
   /**
    * The default table of contents style.
    */
   public static final TOC DEFAULT = new TOC();

   /**
    * Create the default style.
    */
   public TOC() {
      for(int i = 1; i <= 10; i++) {
         spacings.put(i + "", "0");
      }
   }

   /**
    * Get the font of a level: the base font, bold at level 1.
    */
   public Font getFont(int level) {
      Font font = baseFont != null ? baseFont : new StyleFont("Dialog", Font.PLAIN, 10);
      return level <= 1 ? font.deriveFont(Font.BOLD) : font;
   }

   /**
    * Get the alignment of a level.
    */
   public int getAlignment(int level) {
      return H_LEFT;
   }

   /**
    * Get the indent in inches of a level: a quarter inch per level.
    */
   public double getIndent(int level) {
      return Math.max(0, level - 1) * 0.25;
   }

   /**
    * Get the line style of the leader between a heading and its page
    * number.
    */
   public int getLeader(int level) {
      return DOT_LINE;
   }

   /**
    * Get the line style of the separator after a heading.
    */
   public int getSeparator(int level) {
      return NO_BORDER;
   }

   /**
    * Check if page numbers are aligned at the right edge.
    */
   public boolean isPageNumberRight() {
      return true;
   }

   /**
    * Get the base font, null for the default.
    */
   public Font getBaseFont() {
      return baseFont;
   }

   /**
    * Set the base font.
    */
   public void setBaseFont(Font font) {
      this.baseFont = font;
   }

   /**
    * Get the foreground.
    */
   public Color getForeground() {
      return foreground;
   }

   /**
    * Set the foreground.
    */
   public void setForeground(Color color) {
      this.foreground = color;
   }

   /**
    * Get the background.
    */
   public Color getBackground() {
      return background;
   }

   /**
    * Set the background.
    */
   public void setBackground(Color color) {
      this.background = color;
   }

   /**
    * Get the spacing in pixels after each level: level number (as a
    * string) to spacing (as a string).
    */
   public Hashtable getLevelSpacings() {
      return spacings;
   }

   /**
    * Set the spacing after each level.
    */
   public void setLevelSpacings(Hashtable spacings) {
      this.spacings = spacings;
   }

   /**
    * Get the format of the page numbers (a MessageFormat pattern), null
    * for the plain number.
    */
   public String getPageFormat() {
      return pageFormat;
   }

   /**
    * Set the format of the page numbers.
    */
   public void setPageFormat(String format) {
      this.pageFormat = format;
   }

   /**
    * Make a copy with its own spacings.
    */
   @Override
   public Object clone() {
      try {
         TOC copy = (TOC) super.clone();
         copy.spacings = (Hashtable) spacings.clone();
         return copy;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private Font baseFont;
   private Color foreground;
   private Color background;
   private Hashtable spacings = new Hashtable();
   private String pageFormat;
}
