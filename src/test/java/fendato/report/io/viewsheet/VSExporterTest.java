/*
 * Exercises the viewsheet exporters. export builds a viewsheet with one text assembly, gets an
 * exporter for a format number, exports a sandbox under the view name "Current View" and writes
 * the bytes. Format 0 is read back as an Excel workbook and format 1 as a PowerPoint slide show.
 * The last test drives VSTableHelper through an anonymous subclass that records the sheet row of
 * each written cell instead of writing it.
 */
package fendato.report.io.viewsheet;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.composition.VSTableLens;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.viewsheet.TextVSAssembly;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.TableDataVSAssemblyInfo;
import fendato.uql.viewsheet.internal.TableVSAssemblyInfo;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Export of a viewsheet holding a text to Excel (a sheet per view) and to
 * PowerPoint (a slide per view).
 */
class VSExporterTest {
   private static byte[] export(int format) throws Exception {
      Viewsheet vs = new Viewsheet();
      TextVSAssembly text = new TextVSAssembly(vs, "Text1");
      // Point(1, 2) is column 1, row 2, which is where the Excel test finds the text: row 2, cell
      // 1.
      text.setPosition(new Point(1, 2));
      text.setSize(new Dimension(2, 1));
      text.setTextValue("east sales");
      vs.addAssembly(text);

      VSExporter exporter = AbstractVSExporter.getVSExporter(format, null);
      // The view name passed here is the sheet name the Excel test looks up.
      exporter.export(new ViewsheetSandbox(vs, 2, null), "Current View");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      exporter.write(out);
      return out.toByteArray();
   }

   @Test
   void viewsheetExportedAsExcel() throws Exception {
      HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(export(0)));
      HSSFSheet sheet = book.getSheet("Current View");

      assertNotNull(sheet);
      assertEquals("east sales", sheet.getRow(2).getCell((short) 1)
                   .getRichStringCellValue().getString());
   }

   @Test
   void viewsheetExportedAsPowerPoint() throws Exception {
      SlideShow show = new SlideShow(new ByteArrayInputStream(export(1)));
      Slide[] slides = show.getSlides();
      StringBuilder text = new StringBuilder();

      // The text of a slide may be split over several runs, so they are joined before the search.
      for(TextRun run : slides[0].getTextRuns()) {
         text.append(run.getText());
      }

      // One view gives exactly one slide.
      assertEquals(1, slides.length);
      assertTrue(text.toString().contains("east sales"), text.toString());
   }

   @Test
   void tableRowsWrittenBelowTheTitleRow() {
      TableVSAssemblyInfo info = new TableVSAssemblyInfo();
      // The table's top row is sheet row 2; it is 4 rows tall, room for the two data rows below
      // it.
      info.setPosition(new Point(1, 2));
      info.setSize(new Dimension(1, 4));
      DefaultTableLens data = new DefaultTableLens(new Object[][] {{"east"}, {"west"}});
      VSTableLens lens = new VSTableLens(data);
      List<String> rows = new ArrayList<>();
      VSTableHelper helper = new VSTableHelper() {
         @Override
         protected void writeTableCell(int ox, int oy, Dimension span, int r, int c,
                                       VSFormat fmt, String value) {
            // The recorded row is the table's origin plus the row index, which is the sheet row
            // the cell would go to.
            rows.add((oy + r) + " " + value);
         }

         @Override
         protected void drawObjectFormat(TableDataVSAssemblyInfo elem) {
         }
      };

      // With 0, 1 or 2 header rows in the data, the rows still land at 3 and 4, one below the
      // table's top row 2.
      for(int headers = 0; headers < 3; headers++) {
         data.setHeaderRowCount(headers);
         rows.clear();
         helper.calculateColumnsPosition(info, lens);
         helper.writeData(info, lens);
         assertEquals(List.of("3 east", "4 west"), rows, "header rows " + headers);
      }
   }
}
