/*
 * Draws only a medium outer frame with no inner lines. Header rows get bold white text on a black
 * fill, all other rows get black on white, and alignment is 17 everywhere.
 */
package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Color;
import java.awt.Font;

/**
 * 简单表样式3,没有内表格边框。粗体标头单元格,白色前景与黑色的背景。
 */
public class Simple3 extends TableStyle {
   public Simple3() {
      super();
   }

   public Simple3(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         // Only row -1 and the last row get MEDIUM_LINE. getColBorder does the same for col -1 and the
         // last column, so no inner borders are set.
         return row == -1 || row == lastRow() ?
	   MEDIUM_LINE : 
	 0;
      }

      @Override
      public int getColBorder(int row, int col) {
         return col == -1 || col == lastCol() ?
	   MEDIUM_LINE : 
	 0;
      }

      @Override
      public int getAlignment(int row, int col) {
         return 17;
      }

      @Override
      public Font getFont(int row, int col) {
         Font font = table.getFont(row, col);
         // Only header rows change the font; trailer rows and header columns keep the table's
         // font.
         return isHeaderRowFormat(row) ? createFont(font, Font.BOLD) : font;
      }

      @Override
      public Color getForeground(int row, int col) {
         return isHeaderRowFormat(row) ? Color.white : Color.black;
      }

      @Override
      public Color getBackground(int row, int col) {
         // Uses the same test as getForeground, so a header cell never has text and fill in the
         // same color.
         return isHeaderRowFormat(row) ? Color.black : Color.white;
      }
   }
}
