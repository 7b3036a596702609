package fendato.report.style;

import fendato.report.TableLens;

/**
 * 没有内表格行边框和列边框,单边框表格样式。
 */
public class NoLinesSingle extends TableStyle {
   public NoLinesSingle() {
      super();
   }

   public NoLinesSingle(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         // Only row -1 and the last row get THIN_LINE. getColBorder applies the same rule to col -1 and
         // the last column.
         return row == -1 || row == lastRow() ? THIN_LINE : 0;
      }

      @Override
      public int getColBorder(int row, int col) {
         return col == -1 || col == lastCol() ? THIN_LINE : 0;
      }

      @Override
      public int getAlignment(int row, int col) {
         return 17;
      }
   }
}
