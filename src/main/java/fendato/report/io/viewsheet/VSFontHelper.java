package fendato.report.io.viewsheet;

import java.awt.Font;

/**
 * VSFontHelper gives the exporters of a viewsheet the font of a cell or an
 * object that has no font of its own, and the point size written for a font.
 */
public class VSFontHelper {
   /**
    * Get the font used where a viewsheet format holds no font.
    */
   public static Font getDefaultFont() {
      return defaultFont;
   }

   /**
    * Get the size of a font in whole points.
    * @param font the font, the default font if null.
    */
   public static int getFontSize(Font font) {
      font = font == null ? defaultFont : font;
      return Math.round(font.getSize2D());
   }

   private static final Font defaultFont = new Font("Dialog", Font.PLAIN, 10);
}
