/*
 * Turns off every row and column border, so no grid lines are drawn, and sets alignment 17 for all
 * cells. Font and colors are not overridden.
 */
package fendato.report.style;

import fendato.report.TableLens;

/**
 * 没有行、列边框的样式。
 */
public class NoLinesNoBorders extends TableStyle {
   public NoLinesNoBorders() {
      super();
   }

   public NoLinesNoBorders(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         return 0;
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
