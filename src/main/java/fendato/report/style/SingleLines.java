package fendato.report.style;

import fendato.report.TableLens;

/**
 * 单线表样式,所有单元格都有单线边框。
 */
public class SingleLines extends TableStyle {
   public SingleLines() {
      super();
   }

   public SingleLines(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         // Every row and column border is THIN_LINE, including row -1 and col -1. Alignment is 17 for
         // all cells.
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
   }
}
