package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Color;

/**
 * 简单表样式1,只有行边框,没有列边框。
 */
public class Simple1 extends TableStyle {
   public Simple1() {
      super();
   }

   public Simple1(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public Color getRowBorderColor(int row, int col) {
         return new Color(0,128,0);
      }

      @Override
      public Color getColBorderColor(int row, int col) {
         return new Color(0,128,0);
      }

      @Override
      public int getRowBorder(int row, int col) {
         // Header and trailer tests come before the edge test. A trailer row that is also the last
         // row therefore gets THIN_LINE, not MEDIUM_LINE.
         if (isHeaderRowFormat(row)) {
	    return THIN_LINE;
	 }

	 if (isTrailerRowFormat(row)) {
	    return THIN_LINE;
	 }

	 return row == -1 || row == lastRow() ?
	   MEDIUM_LINE : 
	 0;
      }

      @Override
      public int getColBorder(int row, int col) {
         return 0;
      }

      @Override
      public int getAlignment(int row, int col) {
         return 17;
      }
   }
}
