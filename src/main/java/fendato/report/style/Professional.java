/*
 * Draws a thin border on every row and column edge. Header rows get a bold font with white text on
 * black, all other rows get black text on white, and every cell uses alignment 17.
 */
package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Color;
import java.awt.Font;

/**
 * 所有单元格都有边框。
 * 标头单元格为粗体，白色前景，黑色背景。
 */
public class Professional extends TableStyle {
   public Professional() {
      super();
   }

   public Professional(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         return THIN_LINE;
      }

      @Override
      public int getColBorder(int row, int col) {
         return THIN_LINE;
      }

      @Override
      public int getAlignment(int row, int col) {
         return 17;
      }

      @Override
      public Font getFont(int row, int col) {
         Font font = table.getFont(row, col);
         return isHeaderRowFormat(row) ? createFont(font, Font.BOLD) : font;
      }

      @Override
      public Color getForeground(int row, int col) {
         // Foreground and background test the same header condition, so header cells stay white on
         // black and body cells stay black on white.
         return isHeaderRowFormat(row) ? Color.white : Color.black;
      }

      @Override
      public Color getBackground(int row, int col) {
         return isHeaderRowFormat(row) ? Color.black : Color.white;
      }
   }
}
