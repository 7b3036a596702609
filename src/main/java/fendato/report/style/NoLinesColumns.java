/*
 * Draws thin lines on every column border, but row borders appear only at the outer edges and
 * under the last header row. Header rows are bold and use alignment 18, and all other rows use 17.
 */
package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Font;

/**
 * 没有行边框表格样式,但所有列都有边框。
 */
public class NoLinesColumns extends TableStyle {
   public NoLinesColumns() {
      super();
   }

   public NoLinesColumns(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         // Only the last header row gets a rule below it. With header rows 0 and 1, row 0 gets 0
         // and row 1 gets THIN_LINE.
         return row == -1 || row == lastRow() ||
	    (isHeaderRowFormat(row) && !isHeaderRowFormat(row + 1)) ?
	   THIN_LINE : 0;
      }

      @Override
      public int getColBorder(int row, int col) {
         return THIN_LINE;
      }

      @Override
      public int getAlignment(int row, int col) {
         // Alignment depends on header-row status only, so header columns and trailer rows get the
         // same 17 as body cells.
         return isHeaderRowFormat(row) ? 18 :
	    17;
      }

      @Override
      public Font getFont(int row, int col) {
         Font font = table.getFont(row, col);
         return isHeaderRowFormat(row) ? createFont(font, Font.BOLD) : font;
      }
   }
}
