package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Color;

public class RowFillHeader extends TableStyle {
   public RowFillHeader() {
      super();
   }

   public RowFillHeader(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         return (row == -1 || row == lastRow() || isHeaderRowFormat(row)) ?
	   DOUBLE_LINE : 
	 0;
      }

      @Override
      public int getColBorder(int row, int col) {
         // Outer columns always get DOUBLE_LINE, even in header rows. Inner column borders are 0 in
         // header rows and THIN_LINE in body rows.
         return (col == -1 || col == lastCol()) ?
	   DOUBLE_LINE : isHeaderRowFormat(row) ? 0 : THIN_LINE;
      }

      @Override
      public int getAlignment(int row, int col) {
	   return 17;
      }

      @Override
      public Color getBackground(int row, int col) {
         return row % 2 == 0 ? new Color(220, 220, 220) : null;
      }
   }
}
