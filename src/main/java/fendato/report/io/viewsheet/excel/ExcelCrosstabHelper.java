package fendato.report.io.viewsheet.excel;

import fendato.report.io.viewsheet.VSCrosstabHelper;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.internal.TableDataVSAssemblyInfo;

import java.awt.Dimension;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * This is a helper class to export a crosstab VS Assembly to Excel format.
 * Cells and the box are written as those of a table.
 */
public class ExcelCrosstabHelper extends VSCrosstabHelper {
   /**
    * Constructor.
    */
   public ExcelCrosstabHelper(ExcelColorHelper helper, HSSFWorkbook book,
                              HSSFSheet sheet)
   {
      this.sheet = sheet;
      this.colorHelper = helper;
      this.book = book;
   }

   /**
    * Write content to crosstab cell.
    */
   @Override
   protected void writeTableCell(int row_idx, int col_idx, Dimension span,
                                 int r, int c, VSFormat fmt, String content)
   {
      ExcelVSUtil.writeTableCell(row_idx, col_idx, span, r, c, fmt, content,
         sheet, book, colorHelper, (ExcelVSExporter) getExporter());
   }

   /**
    * Draw the object's border and cell format, as a table does.
    */
   @Override
   protected void drawObjectFormat(TableDataVSAssemblyInfo info) {
      ExcelTableHelper helper = new ExcelTableHelper(colorHelper, book, sheet);
      helper.setExporter(getExporter());
      helper.drawObjectFormat(info);
   }

   private HSSFSheet sheet;
   private ExcelColorHelper colorHelper;
   private HSSFWorkbook book;
}
