package fendato.report.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export of the report of BuilderTest in the formats whose writers wait on
 * other parts (HTMLGenerator on the server classes HTMLWriter reaches,
 * RTFGenerator and RTFFormatter on SpanTableLens, PPTGenerator on
 * Common.paint), and Excel, whose file POI does not read yet (a record
 * it fails to construct).
 */
class GeneratorExportTest {
   private static byte[] export(String format, Object option) throws Exception {
      return BuilderTest.export(format, option);
   }

   @Test
   void reportExportedAsHTML(@TempDir File dir) throws Exception {
      String html = new String(export("HTML", dir), "UTF-8");

      assertTrue(html.toLowerCase().contains("<html"), html);
      assertTrue(html.contains("east"), html);
   }

   @Test
   void reportExportedAsRTFTextAndLayout() throws Exception {
      for(String format : new String[] {"RTF", "RTF_LAYOUT"}) {
         String rtf = new String(export(format, null), "ISO-8859-1");

         assertTrue(rtf.startsWith("{\\rtf"), format + ": " + rtf);
         assertTrue(rtf.contains("east"), format + ": " + rtf);
      }
   }

   @Test
   void reportExportedAsPowerPointIsReadByPOI() throws Exception {
      SlideShow ppt = new SlideShow(new ByteArrayInputStream(export("PPT", null)));
      assertTrue(ppt.getSlides().length >= 1);
   }

   @Test
   void reportExportedAsExcelIsReadByPOI() throws Exception {
      HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(export("EXCEL", null)));
      HSSFSheet sheet = book.getSheetAt(0);
      Set<Object> values = new HashSet<>();

      for(Iterator rows = sheet.rowIterator(); rows.hasNext();) {
         for(Iterator cells = ((HSSFRow) rows.next()).cellIterator(); cells.hasNext();) {
            HSSFCell cell = (HSSFCell) cells.next();

            if(cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
               values.add(cell.getRichStringCellValue().getString());
            }
            else if(cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
               values.add(Double.valueOf(cell.getNumericCellValue()));
            }
         }
      }

      assertTrue(values.contains("Sales <2024>"), values.toString());
      assertTrue(values.contains("east"), values.toString());
      assertTrue(values.contains(Double.valueOf(10)), values.toString());
   }
}
