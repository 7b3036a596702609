package fendato.report.io.viewsheet;

import fendato.report.composition.VSTableLens;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.VSCrosstabInfo;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.internal.CrosstabVSAssemblyInfo;
import fendato.uql.viewsheet.internal.TableDataVSAssemblyInfo;
import fendato.util.SparseMatrix;

import java.awt.Dimension;

/**
 * VSCrosstabHelper, base class for writing an embedded Composer/VS crosstab.
 *
 */
public abstract class VSCrosstabHelper extends VSTableDataHelper {
   /**
    * Calculates the sizes and starting positions of the columns for the
    * given crosstab. Work out the top left position of each column.
    *
    * @param elem the embedded table assembly info
    * @param lens the embedded table
    *
    * @return the number of columns.
    */
   protected int calculateColumnsPosition(TableDataVSAssemblyInfo elem,
                                          VSTableLens lens) {
      // Without a lens, the assembly width is returned and the column arrays are not rebuilt.
      if(lens == null) {
         return elem.getSize().width;
      }

      // There are never fewer columns than the assembly's own width.
      int cols = Math.max(lens.getColCount(), elem.getSize().width);
      int originX = elem.getPosition().x;
      columnStarts = new int[cols];
      columnWidths = new int[cols];
      mergeCount = 0;

      for(int i = 0; i < cols; i++) {
         // Widths are in grid cells and are at least 1. Starts are offsets from the table origin.
         // For example, widths 1, 3, 2 give starts 0, 1, 4 and add 3 to mergeCount.
         columnWidths[i] = Math.max(1, elem.getMergedColumn(i + originX));

         for(int j = 0; j < i; j++) {
            columnStarts[i] += columnWidths[j];
         }

         // count the extra columns taken by merged columns
         mergeCount += columnWidths[i] - 1;
      }

      return cols;
   }

   /**
    * Write embedded table data.
    *
    * @param elem the embedded table assembly info.
    * @param lens the embedded table.
    */
   @Override
   protected void writeData(TableDataVSAssemblyInfo elem, VSTableLens lens) {
      // write data below the title row
      int rows = lens.getRowCount();
      int cols = lens.getColCount();
      int originX = elem.getPosition().x;
      // Data begins one row below the title row.
      int originY = elem.getPosition().y + 1;

      SparseMatrix dup = new SparseMatrix();

      if(elem instanceof CrosstabVSAssemblyInfo) {
         VSCrosstabInfo info = ((CrosstabVSAssemblyInfo) elem).getVSCrosstabInfo();
         DataRef[] colHeaderRefs = info.getRuntimeColHeaders();
         DataRef[] rowHeaderRefs = info.getRuntimeRowHeaders();

         // column headers only, with merged columns: write one more column
         if(colHeaderRefs.length > 0 &&
            rowHeaderRefs.length == 0 &&
            mergeCount > 0) {
            cols += 1;
         }
      }

      for(int i = 0; i < rows; i++) {
         // Columns are written only up to cols - mergeCount. For example, 6 columns with
         // mergeCount 3 write columns 0 to 2.
         for(int j = 0; j < cols - mergeCount; j++) {
            VSFormat vFormat = lens.getFormat(i, j);
            Dimension span;

            // "T" marks a cell already covered by an earlier span.
            if("T".equals(dup.get(i, j))) {
               continue;
            }

            if((span = lens.getSpan(i, j)) != null) {
               int w = span.width;
               int width = 0;

               // Only row i is marked, and the cell is always written one row high.
               for(int p = j; p < j + span.width && p < cols; p++) {
                  dup.set(i, p, "T");
               }

               for(int k = 0; k < w; k++) {
                  // Adds the widths of the spanned columns; j + w must stay within columnWidths.
                  width += columnWidths[j + k];
               }

               span = new Dimension(width, 1);
            }
            else {
               span = new Dimension(columnWidths[j], 1);
               dup.set(i, j, "T");
            }

            // The column passed is a grid offset from columnStarts, not the lens column index.
            writeTableCell(
               originX, originY, span,
               i, columnStarts[j], vFormat, lens.getText(i, j));
         }
      }
   }

   private int mergeCount;
   private int[] columnStarts = null;
   private int[] columnWidths = null;
}
