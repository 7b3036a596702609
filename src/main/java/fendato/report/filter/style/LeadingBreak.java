package fendato.report.filter.style;

import fendato.report.TableLens;
import fendato.report.filter.GroupedTable;
import fendato.report.style.TableStyle;

import java.awt.Color;
import java.awt.Font;

/**
 * LeadingBreak maps grouping information to different style by adding
 * break lines.
 *
 * @see TableStyle
 */
public class LeadingBreak extends GroupStyle {
   /**
    * Default constructor.
    */
   public LeadingBreak() {
   }

   /**
    * Construct a grouped style table instance using the specified processed
    * grouped table. The grouped table object can be accessed to
    * determine the style information.
    * @param table the processed grouped table.
    */
   public LeadingBreak(GroupedTable table) {
      super(table);
   }

   /**
    * Create the style lens.
    */
   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   /**
    * Style, for LeadingBreak.
    */
   class Style extends TableStyle.Transparent {

      /**
       * Get the border color of the specified cell.
       * @param row row index.
       * @param col column index.
       */
      @Override
      public Color getRowBorderColor(int row, int col) {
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
         // This check runs first, so row + 1 below is never read past the last row. The header row
         // (-1) and the last row get their own border value.
         if(row == -1 || row == lastRow()) {
            return MEDIUM_LINE;
         }
         else if(gtable.isSummaryRow(row) && gtable.getObject(row, 1) == null &&
            gtable.isSummaryCol(col))
         {
            // A summary row whose column 1 is empty only gets a border under summary columns.
            // Because this check comes first, such rows never take the break border below.
            return THIN_LINE;
         }
         else if((row == 0 && isFormatFirstRow()) ||
            gtable.isGroupHeaderRow(row) && (gtable.getObject(row, 0) != null ||
               gtable.getObject(row, col) != null) ||
            gtable.isSummaryRow(row + 1))
         {
            // A break line is drawn under the formatted first row and under a group header that
            // has a value in column 0 or this column. One is also drawn just above any summary
            // row.
            return DASH_LINE;
         }

         return 0;
      }

      /**
       * Get the border of the specified cell.
       * @param row row index.
       * @param col column index.
       */
      @Override
      public int getColBorder(int row, int col) {
         // This style draws no vertical lines at all.
         return 0;
      }

      /**
       * Get the alignment of the specified cell.
       * @param row row index.
       * @param col column index.
       */
      @Override
      public int getAlignment(int row, int col) {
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
            gtable.isSummaryRow(row))
         {
            // The formatted first row and all summary rows are made bold.
            font = createFont(font, Font.BOLD);
         }

         return font;
      }
   }
}
