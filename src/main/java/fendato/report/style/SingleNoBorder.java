/*
 * Draws thin inner row and column lines but no outer frame, because row -1, the last row, col -1
 * and the last column all get 0. Headers are italic and trailers are bold.
 */
package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Font;

/**
 * 单线边框表格样式,标头为斜体,总计为粗体。
 */
public class SingleNoBorder extends TableStyle {
   public SingleNoBorder() {
      super();
   }

   public SingleNoBorder(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         return row == -1 || row == lastRow() ? 0 : THIN_LINE;
      }

      @Override
      public int getColBorder(int row, int col) {
         return col == -1 || col == lastCol() ? 0 : THIN_LINE;
      }

      @Override
      public int getAlignment(int row, int col) {
         return 17;
      }

      @Override
      public Font getFont(int row, int col) {
         Font font = table.getFont(row, col);

         // Row tests run before column tests. A header row crossing a trailer column is italic,
         // and a trailer row crossing a header column is bold; the two styles never combine.
         if(isHeaderRowFormat(row)) {
	    return createFont(font, Font.ITALIC);
	 }
	 else if(isTrailerRowFormat(row)) {
	    return createFont(font, Font.BOLD);
	 }
	 else if(isHeaderColFormat(col)) {
	    return createFont(font, Font.ITALIC);
	 }
	 else if(isTrailerColFormat(col)) {
	    return createFont(font, Font.BOLD);
	 }

	 return font;
      }
   }
}
