/*
 * Checks the workbook that ExcelExporter.setUp prepares. After a write and a POI read-back, the
 * sheets keep their order and values and only the first sheet is selected. AdvHSSFSheet.addChart
 * puts a chart record where the sheet's WINDOW2 record was, which pushes WINDOW2 one place later.
 */
package fendato.report.io.viewsheet.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.record.WindowTwoRecord;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelExporterTest {
   @Test
   void exporterWorkbookSelectsItsFirstSheetAndTakesChartRecords() throws Exception {
      ExcelExporter exporter = new ExcelExporter();
      // setUp is called before getWorkbook, which the test then fills.
      exporter.setUp();
      HSSFWorkbook book = exporter.getWorkbook();
      HSSFSheet first = book.createSheet("Sales");
      HSSFSheet second = book.createSheet("Chart");

      first.createRow(0).createCell((short) 0).setCellValue(10);

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      book.write(out);
      HSSFWorkbook read = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));

      assertEquals(2, read.getNumberOfSheets());
      assertEquals("Chart", read.getSheetName(1));
      assertEquals(10, read.getSheetAt(0).getRow(0).getCell((short) 0).getNumericCellValue());
      assertTrue(read.getSheetAt(0).isSelected());
      assertFalse(read.getSheetAt(1).isSelected());

      // the chart records go just before the sheet's WINDOW2 record
      AdvHSSFSheet chart = new AdvHSSFSheet(second);
      // The bytes of the record play no part; only where it lands in the sheet's record list is
      // checked.
      ChartRecordsAggregate record = new ChartRecordsAggregate((short) 0x5d, new byte[62]);
      // The position of WINDOW2 is read before the insert: afterwards the chart record holds it
      // and WINDOW2 sits at the next index.
      int window = chart.getSheet().findFirstRecordLocBySid(WindowTwoRecord.sid);

      assertTrue(chart.addChart(record));
      assertSame(record, chart.getSheet().getRecords().get(window));
      assertEquals(window + 1, chart.getSheet().findFirstRecordLocBySid(WindowTwoRecord.sid));
   }
}
