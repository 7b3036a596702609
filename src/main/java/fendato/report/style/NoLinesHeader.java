package fendato.report.style;

import fendato.report.TableLens;

/**
 * 只有外框和标题单元格有边框的表格样式。
 */
public class NoLinesHeader extends TableStyle {
   public NoLinesHeader() {
      super();
   }

   public NoLinesHeader(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         return row == -1 || row == lastRow() || isHeaderRowFormat(row) ?
	    THIN_LINE : 0;
      }

      @Override
      public int getColBorder(int row, int col) {
         // Inside header rows every column border gets THIN_LINE. Body rows get it only at col -1 and
         // the last column.
         return col == -1 || col == lastCol() || isHeaderRowFormat(row) ?
	  THIN_LINE : 0;
      }

      @Override
      public int getAlignment(int row, int col) {
         return isHeaderRowFormat(row) ? 18 :
	    17;
      }
   }
}
