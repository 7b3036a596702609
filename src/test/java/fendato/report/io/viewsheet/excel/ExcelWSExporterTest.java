/*
 * Checks that the Excel worksheet exporter writes a table into a sheet named by prepareSheet, in a
 * form POI reads back. The header row comes first as text and numbers stay numeric cells.
 */
package fendato.report.io.viewsheet.excel;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.lens.DefaultTableLens;
import fendato.uql.asset.Worksheet;
import fendato.util.ItemList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelWSExporterTest {
   @Test
   void worksheetTableExportedAsExcel() throws Exception {
      WSExporter exporter = new ExcelWSExporter();
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Name", "Total"}, {"east", 10}, {"west", null}});
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      exporter.prepareSheet("Query1", new Worksheet());
      exporter.writeTable(table, new ItemList());
      exporter.write(out);

      HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
      HSSFSheet sheet = book.getSheet("Query1");

      assertEquals("Name", sheet.getRow(0).getCell((short) 0).getRichStringCellValue().getString());
      assertEquals("east", sheet.getRow(1).getCell((short) 0).getRichStringCellValue().getString());
      // The 10 comes back as a numeric cell, not text, even though the CSV export quotes it.
      assertEquals(10, sheet.getRow(1).getCell((short) 1).getNumericCellValue());
   }
}
