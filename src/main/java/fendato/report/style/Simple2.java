package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Font;

/**
 * 简单表样式2,标头和总计的行、列使用粗体,并有分隔边框。
 */
public class Simple2 extends TableStyle {
   public Simple2() {
      super();
   }

   public Simple2(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         // Header rows are tested first, so a header row directly above a trailer row gets MEDIUM_LINE,
         // not THIN_LINE.
         if (isHeaderRowFormat(row)) {
	    return MEDIUM_LINE;
	 }

	 if (isTrailerRowFormat(row + 1)) {
	    // On the row above a trailer row, header-column cells get 0 and all other cells get THIN_LINE.
	    // getColBorder mirrors this for columns.
	    return isHeaderColFormat(col) ? 0 :
	       THIN_LINE;
	 }

	 return 0;
      }

      @Override
      public int getColBorder(int row, int col) {
         if (isHeaderColFormat(col)) {
	    return MEDIUM_LINE;
	 }

	 if (isTrailerColFormat(col + 1)) {
	    return isHeaderRowFormat(row) ? 0 :
	       THIN_LINE;
	 }

	 return 0;
      }

      @Override
      public int getAlignment(int row, int col) {
         return 17;
      }

      @Override
      public Font getFont(int row, int col) {
         Font font = table.getFont(row, col);

         return isHeaderRowFormat(row) || isHeaderColFormat(col) ||
            isTrailerRowFormat(row) || isTrailerColFormat(col) ?
	    createFont(font, Font.BOLD) : font;
      }
   }
}
