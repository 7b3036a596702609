package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Font;

/**
 * 标头加总计,没有内部行边框。
 */
public class NoLinesTotals extends TableStyle {
   public NoLinesTotals() {
      super();
   }

   public NoLinesTotals(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         // Besides row -1 and the last row, THIN_LINE goes below the last header row and above the
         // first trailer row. Rows inside a trailer block get 0.
         return (row == -1 || row == lastRow() || (isHeaderRowFormat(row)
		    && !isHeaderRowFormat(row + 1)) ||
			    (isTrailerRowFormat(row + 1) && !isTrailerRowFormat(row)))
	      ? THIN_LINE : 0;
      }

      @Override
      public int getColBorder(int row, int col) {
         return THIN_LINE;
      }

      @Override
      public int getAlignment(int row, int col) {
         return isHeaderRowFormat(row) ?
	    18 : 17;
      }

      @Override
      public Font getFont(int row, int col) {
         Font font = table.getFont(row, col);
         return isHeaderRowFormat(row) ? createFont(font, Font.BOLD | Font.ITALIC) : font;
      }
   }
}
