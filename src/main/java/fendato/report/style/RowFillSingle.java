/*
 * Puts thin borders on every row and column edge, sets alignment 17 for all cells and shades every
 * other row.
 */
package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Color;

public class RowFillSingle extends TableStyle {
   public RowFillSingle() {
      super();
   }

   public RowFillSingle(TableLens table) {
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
      public Color getBackground(int row, int col) {
         // Rows 0, 2 and 4 get the 220,220,220 fill and odd rows return null. Header status is not
         // checked.
         return row % 2 == 0 ? new Color(220, 220, 220) : null;
      }
   }
}
