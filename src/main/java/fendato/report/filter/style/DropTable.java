package fendato.report.filter.style;

import fendato.report.TableLens;
import fendato.report.filter.GroupedTable;
import fendato.report.style.TableStyle;

import java.awt.Color;
import java.awt.Font;

/**
 * DropTable maps grouping information to different style by enclosing
 * individual group with a box.
 *
 * @see TableStyle
 */
public class DropTable extends GroupStyle {
   /**
    * Default constructor.
    */
   public DropTable() {
   }

   /**
    * Construct a grouped style table instance using the specified processed
    * grouped table. The grouped table object can be accessed to
    * determine the style information.
    * @param table the processed grouped table.
    */
   public DropTable(GroupedTable table) {
      super(table);
   }

   /**
    * Create the style lens.
    */
   @Override
   protected TableLens createStyle(TableLens table) {
      // A new Style lens is built on each call. Its border and font decisions come from gtable and
      // the enclosing style, not from a copy of the table data.
      return new Style();
   }

   /**
    * Style, for DropTable.
    */
   class Style extends TableStyle.Transparent {
      /**
       * Get the border color of the specified cell.
       * @param row row index.
       * @param col column index.
       */
      @Override
      public Color getRowBorderColor(int row, int col) {
         // Every row border uses this color. Whether a border is drawn at all is decided in
         // getRowBorder.
         return Color.black;
      }

      /**
       * Get the border color of the specified cell.
       * @param row row index.
       * @param col column index.
       */
      @Override
      public Color getColBorderColor(int row, int col) {
         return Color.black;
      }

      /**
       * Get the border of the specified cell.
       * @param row row index. The value of header rows is negative.
       * @param col column index.
       */
      @Override
      public int getRowBorder(int row, int col) {
         // no draw grand summary value row border
         return (row >= 0 && (!gtable.isSummaryRow(row) ||
            row != lastRow() && !gtable.isSummaryRow(row + 1) ||
            gtable.isSummaryCol(col))) ?
            THIN_LINE : 0;
      }

      /**
       * Get the border of the specified cell.
       * @param row row index.
       * @param col column index.
       */
      @Override
      public int getColBorder(int row, int col) {
         // Row 0 never gets a column border. Summary rows only keep the line when col or col + 1
         // is a summary column, so the summary area is not split by vertical lines.
         return (row != 0 && (!gtable.isSummaryRow(row) ||
            gtable.isSummaryCol(col) || gtable.isSummaryCol(col + 1))) ?
            THIN_LINE : 0;
      }

      /**
       * Get the alignment of the specified cell.
       * @param row row index.
       * @param col column index.
       */
      @Override
      public int getAlignment(int row, int col) {
         // The same alignment value is returned for every cell, header rows included.
         return 17;
      }

      /**
       * Get the font of the specified cell.
       * @param row row index.
       * @param col column index.
       */
      @Override
      public Font getFont(int row, int col) {
         Font font = table.getFont(row, col);

         if(row == 0 && isFormatFirstRow() ||
            gtable.isSummaryRow(row)) {
            // The formatted first row and all summary rows are made bold. Other cells keep the
            // underlying table's font.
            font = createFont(font, Font.BOLD);
         }

         return font;
      }
   }
}
