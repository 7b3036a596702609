package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Font;

/**
 * 没有行、列边框的样式，但标题行和标题列之后有分隔边框。
 */
public class NoLinesSeparator extends TableStyle {
   public NoLinesSeparator() {
      super();
   }

   public NoLinesSeparator(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public int getRowBorder(int row, int col) {
         // Only the last header row gets MEDIUM_LINE. If no row is a header row, no row border is set at
         // all.
         return isHeaderRowFormat(row) && !isHeaderRowFormat(row + 1) ?
	   MEDIUM_LINE : 0;
      }

      @Override
      public int getColBorder(int row, int col) {
         // Columns follow the same rule: only the last header column gets MEDIUM_LINE.
         return isHeaderColFormat(col) && !isHeaderColFormat(col + 1) ?
	   MEDIUM_LINE : 0;
      }

      @Override
      public int getAlignment(int row, int col) {
         return 17;
      }

      @Override
      public Font getFont(int row, int col) {
         Font font = table.getFont(row, col);
         return isHeaderRowFormat(row) || isHeaderColFormat(col) ?
	    createFont(font, Font.BOLD) : font;
      }
   }
}
