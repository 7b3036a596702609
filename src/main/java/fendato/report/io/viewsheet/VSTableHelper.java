package fendato.report.io.viewsheet;

import fendato.report.composition.VSTableLens;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.internal.TableDataVSAssemblyInfo;
import fendato.util.SparseMatrix;

import java.awt.Dimension;

/**
 * VSTableHelper, base class for writing an embedded Composer / VS table.
 *
 */
public abstract class VSTableHelper extends VSTableDataHelper {
   /**
    * Calculates the sizes and starting positions of the columns for the
    * given table.  Work out the top left position of each column.
    *
    * @param elem the embedded table assembly info
    * @param table the embedded table
    *
    * @return the total width of the columns.
    */
   protected int calculateColumnsPosition(TableDataVSAssemblyInfo elem,
                                          VSTableLens table) {
      // Without a table, a single column is laid out.
      int cols = table == null ? 1 : table.getColCount();
      int originX = elem.getPosition().x;
      int width = 0;

      columnStarts = new int[cols];
      columnWidths = new int[cols];

      for(int col = 0; col < cols; col++) {
         // Widths are in grid cells and are at least 1. For example, merged widths 1, 3, 2 give
         // starts 0, 1, 4.
         columnWidths[col] = Math.max(1,
                                      elem.getMergedColumn(col + originX));

         for(int i = 0; i < col; i++) {
            columnStarts[col] += columnWidths[i];
         }

         // Returns the total grid width, not the column count; 1, 3, 2 gives 6.
         width += columnWidths[col];
      }

      return width;
   }

   /**
    * Write table data.
    *
    * @param elem the embedded table assembly info
    * @param table the embedded table
    */
   protected void writeData(TableDataVSAssemblyInfo elem, VSTableLens table) {
      int rows = table.getRowCount();
      int cols = table.getColCount();
      int originX = elem.getPosition().x;
      // Rows are anchored one row below the assembly's top, under the title row.
      int originY = elem.getPosition().y + 1;
      SparseMatrix dup = new SparseMatrix();
      VSFormat vfmt;
      Dimension span;

      for(int i = 0; i < rows; i++) {
         for(int j = 0; j < cols; j++) {
            int width = columnWidths[j];
            int height = 1;

            if("T".equals(dup.get(i, j))) {
               continue;
            }

            if((span = table.getSpan(i, j)) != null) {
               // Every cell a span covers, across rows and columns, is marked and clipped to the
               // table bounds, so later iterations skip it.
               for(int p = i; p < i + span.height && p < rows; p++) {
                  for(int q = j; q < j + span.width && q < cols; q++) {
                     dup.set(p, q, "T");
                  }
               }

               int w = span.width;
               int h = span.height;

               // A span height of 1 or less keeps the cell one row high.
               if(h > 1) {
                  height = h;
               }

               // width already holds column j, so k starts at 1. For example, a span 2 wide at j =
               // 0 with widths 1, 3 gives 4.
               for(int k = 1; k < w; k++) {
                  width += columnWidths[j + k];
               }
            }
            else {
               width = columnWidths[j];
               dup.set(i, j, "T");
            }

            Dimension size = new Dimension(width, height);

            vfmt = table.getFormat(i, j);
            String text = table.getText(i, j);
            // A null text is written as an empty string.
            text = text == null ? "" : text;

            // write table cell
            writeTableCell(originX, originY, size, i, columnStarts[j],
                           vfmt, text);
         }
      }
   }

   private int[] columnStarts = null;
   private int[] columnWidths = null;
}
