package fendato.report.io.viewsheet;

import fendato.report.TableDataPath;
import fendato.report.composition.VSTableLens;
import fendato.uql.viewsheet.TableDataVSAssembly;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.internal.TableDataVSAssemblyInfo;

import java.awt.Dimension;
import java.awt.Point;

/**
 * VSTableDataHelper, base class for writing the embedded data table in the viewsheet.
 *
 */
public abstract class VSTableDataHelper extends ExporterHelper {
   /**
    * Write the table.
    *
    * @param table the embedded table assembly
    * @param lens the embedded table
    */
   public void write(TableDataVSAssembly table, VSTableLens lens) {
      // Without assembly info, nothing is written.
      TableDataVSAssemblyInfo info =
         (TableDataVSAssemblyInfo) table.getVSAssemblyInfo();

      if(info == null) {
         return;
      }

      // calculateColumnsPosition must run before writeData, because it fills the column arrays
      // that writeData indexes. The title spans the larger of the assembly width and that result.
      int cols = Math.max(info.getSize().width,
                          calculateColumnsPosition(info, lens));

      // The order is box, then title, then data. The title comes first because writeData places
      // rows below it.
      drawObjectFormat(info);
      writeTitle(info, cols);

      // Without a lens, only the box and the title are written.
      if(lens != null) {
         writeData(info, lens);
      }
   }

   /**
    * Write table cell.
    *
    * @param ox the master column's origin in a 0-based coord system.
    * @param oy the master row's origin in a 0-based coord system.
    * @param span the size of the cell in columns and rows.
    * @param row the table's row.
    * @param col the starting column of the cell.
    * @param vfmt the format used for drawing the cell.
    * @param value the text of the cell.
    */
   protected abstract void writeTableCell(int ox, int oy,
                                          Dimension span, int row, int col,
                                          VSFormat vfmt, String value);

   /**
    * Calculates the sizes and starting positions of the columns for the
    * given table. Work out the top left position of each column.
    *
    * @param elem the embedded table assembly info
    * @param table the embedded table
    *
    * @return the number of columns.
    */
   protected abstract int calculateColumnsPosition(TableDataVSAssemblyInfo elem,
                                                   VSTableLens table);

   /**
    * Write table data.
    *
    * @param elem the embedded table assembly info.
    * @param table the embedded table.
    */
   protected abstract void writeData(TableDataVSAssemblyInfo elem, VSTableLens table);

   /**
    * Draws the embedded table's box.
    *
    * @param elem the embedded table assembly info
    */
   protected abstract void drawObjectFormat(TableDataVSAssemblyInfo elem);

   /**
    * Write embedded table title.
    *
    * @param elem the embedded table assembly info.
    * @param cols the number of columns.
    */
   protected void writeTitle(TableDataVSAssemblyInfo elem, int cols) {
      Point pos = elem.getPosition();
      TableDataPath path = new TableDataPath(-1, TableDataPath.OBJECT);
      VSFormat vfmt = elem.getFormatInfo().getFormat(path);

      // When a title format exists but has no font, the default font is set on it. A null format
      // is passed on as is.
      if(vfmt != null && vfmt.getFont() == null) {
         vfmt.setFont(VSFontHelper.getDefaultFont());
      }

      // The title covers all cols in one row at the assembly position, with row 0 and column
      // offset 0.
      writeTableCell(pos.x, pos.y, new Dimension(cols, 1),
                     0, 0, vfmt, elem.getTitle());
   }
}
