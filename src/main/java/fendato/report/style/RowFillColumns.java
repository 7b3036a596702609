/*
 * Draws thin column borders everywhere, with row borders only at row -1 and the last row. Even
 * rows get a light gray fill, and header rows are bold with alignment 18 against 17 elsewhere.
 */
package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Color;
import java.awt.Font;

public class RowFillColumns extends TableStyle {
   public RowFillColumns() {
      super();
   }

   public RowFillColumns(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         return row == -1 || row == lastRow() ?
	   THIN_LINE : 0;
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
         return isHeaderRowFormat(row) ? createFont(font, Font.BOLD) : font;
      }

      @Override
      public Color getBackground(int row, int col) {
         // Parity uses the row index alone, so row 0 and any header row with an even index are
         // filled too, while row 1 returns null.
         return row % 2 == 0 ? new Color(220, 220, 220) : null;
      }
   }
}
