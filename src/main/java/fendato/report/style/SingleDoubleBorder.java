package fendato.report.style;

import fendato.report.TableLens;

public class SingleDoubleBorder extends TableStyle {
   public SingleDoubleBorder() {
      super();
   }

   public SingleDoubleBorder(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         // Row -1 and the last row get DOUBLE_LINE, and every inner row gets THIN_LINE. getColBorder mirrors
         // this for col -1 and the last column.
         return row == -1 || row == lastRow() ?
            DOUBLE_LINE :
            THIN_LINE;
      }

      @Override
      public int getColBorder(int row, int col) {
         return col == -1 || col == lastCol() ?
            DOUBLE_LINE :
            THIN_LINE;
      }

      @Override
      public int getAlignment(int row, int col) {
         return 17;
      }
   }
}
