/*
 * Sets a table's look by overriding per-cell queries in the inner Style that createStyle returns.
 * Row borders are thin at the edges, on header rows and above trailer rows, and every column
 * border is thin. Fonts and fills depend on header and trailer status.
 */
package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Color;
import java.awt.Font;

public class List8 extends TableStyle {
   public List8() {
      super();
   }

   public List8(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         // Row -1, the last row and header rows get THIN_LINE. Because row + 1 is tested, the row just
         // above each trailer row also gets THIN_LINE.
         return (row == -1 || row == lastRow() || isHeaderRowFormat(row) 
		 || isTrailerRowFormat(row + 1)) ?
	   THIN_LINE : 0;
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
         // Header rows win: a header row in a trailer column gets bold italic, not plain bold.
         return isHeaderRowFormat(row) ? createFont(font, Font.BOLD | Font.ITALIC) :
            isTrailerRowFormat(row) || isHeaderColFormat(col) ||
            isTrailerColFormat(col) ? createFont(font, Font.BOLD) : font;
      }

      @Override
      public Color getBackground(int row, int col) {
         // Header columns win over row parity and take the 255,255,0 fill. Otherwise even rows (0,
         // 2, ...) get 255,128,128 and odd rows return null.
         return isHeaderColFormat(col) ? new Color(255, 255, 0) : row % 2 == 0 ? new Color(255, 128, 128) : null;
      }
   }
}
