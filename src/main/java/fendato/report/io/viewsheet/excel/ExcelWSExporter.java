package fendato.report.io.viewsheet.excel;

import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.io.viewsheet.WSTableHelper;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;
import fendato.util.ItemList;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * Excel exporter class of worksheet.
 */
public class ExcelWSExporter implements WSExporter {
   /**
    * Constructor.
    */
   public ExcelWSExporter() {
      // The workbook and color helper come from an ExcelExporter after setUp. The cast requires
      // that workbook to be an AdvHSSFWorkbook.
      ExcelExporter exporter = new ExcelExporter();
      exporter.setUp();
      book = (AdvHSSFWorkbook) exporter.getWorkbook();
      colorHelper = exporter.getColorHelper();
      this.ec = exporter;
   }

   /**
    * Set up sheet for page.
    */
   private void setUpSheet(String name) {
      // Failures are logged and rethrown, so a stale or null sheet is never used afterwards.
      try {
         // create new sheet
         sheet = book.createSheet(name);
         patriarch = sheet.createDrawingPatriarch();
         chartList = new Vector();
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         throw new RuntimeException(e);
      }
   }

   /**
    * Write the workbook into the specified stream.
    * @param out the specified output stream to save the workbook.
    * @exception IOException if the bytes cannot be written.
    */
   @Override
   public void write(OutputStream out) throws IOException {
      book.write(out);
      // The caller's stream is closed here and cannot be written to afterwards.
      out.close();
   }

   /**
    * Prepare the sheet with correct width, height, and cell number.
    * So it can be applied to the sheet later.
    * @param name - Sheet name.
    * @param ws - Worksheet.
    * @exception Exception
    */
   @Override
   public void prepareSheet(String name, Worksheet ws) throws Exception {
      setUpSheet(name);
      Dimension size = ws.getSize();
      // A worksheet without a size gets a single row and a single column.
      int rowNum = (size != null) ? size.height : 1;
      int colNum = (size != null) ? size.width : 1;

      for(int i = 0; i < colNum; i++) {
         sheet.setColumnWidth((short) i, (short)
            (ws.getColWidth(i) * ExcelVSUtil.EXCEL_PIXEL_WIDTH_FACTOR));
      }

      for(int i = 0; i < rowNum; i++) {
         // Every row and cell is created up front so the whole grid exists before data is written.
         // Indexes are narrowed to short.
         HSSFRow row = sheet.createRow((short) i);
         row.setHeight(
            (short) (ws.getRowHeight(i) * ExcelVSUtil.EXCEL_PIXEL_HEIGHT_FACTOR));

         for(int j = 0; j < colNum; j++) {
            row.createCell((short) j);
         }
      }
   }

   /**
    * Write table to the sheet.
    * @param table - table to be written.
    * @param embeddedTables - embedded tables.
    */
   @Override
   public void writeTable(TableLens table, ItemList embeddedTables) {
      try {
         WSTableHelper helper =
            new WSTableHelper(colorHelper, book, sheet);
         helper.writeData(table, embeddedTables);
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }
   }

   protected ExcelContext ec;
   protected AdvHSSFWorkbook book;
   protected HSSFSheet sheet;
   private HSSFPatriarch patriarch;
   protected Vector chartList;
   private ExcelColorHelper colorHelper;
   private Catalog catalog = Catalog.getCatalog();
}
