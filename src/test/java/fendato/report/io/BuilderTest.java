/*
 * Round-trip and export tests for Builder. A fixed template string is read with builder type 1 and
 * checked by assertContents. Most tests then change the sheet and pass it through saveAndRead, so
 * both the reader and the writer of the template format must keep every checked setting. The
 * export tests pass the same report to the builder that Builder.getType picks for a format name
 * and check the output bytes, parsing the Excel and PowerPoint outputs with Apache POI.
 */
package fendato.report.io;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.FreehandLayout;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StyleSheet;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.TextElement;
import fendato.report.chart.ChartDescriptor;
import fendato.report.internal.ChartElementDef;
import fendato.report.internal.CubeElementDef;
import fendato.report.internal.HeadingElementDef;
import fendato.report.internal.ImageElementDef;
import fendato.report.internal.ImageLocation;
import fendato.report.internal.MapElementDef;
import fendato.report.internal.PainterElementDef;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TOCElementDef;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.lens.AttributeTableLens;
import fendato.report.lens.DefaultChartLens;
import fendato.report.lens.DefaultHeadingLens;
import fendato.report.lens.DefaultTableLens;
import fendato.report.painter.BulletPainter;
import fendato.report.style.Professional;
import fendato.util.MessageFormat;

import java.awt.Color;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.Format;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import org.junit.jupiter.api.Test;

class BuilderTest {
   /**
    * A page header holding one text element, then four body elements: a text element with a custom
    * property and CDATA text whose angle brackets stay literal, a space, a three-row, two-column
    * table with one header row and a Null cell, and a page break.
    */
   private static final String SRT =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<Report Type=\"StyleSheet\" Top=\"1.0\" Left=\"0.75\" Bottom=\"1.0\" Right=\"0.75\">" +
      "<Version>9.1</Version>" +
      "<Header Type=\"256\"><TextElement ID=\"Text9\"><![CDATA[Page header]]></TextElement></Header>" +
      "<TextElement ID=\"Text1\" Alignment=\"2\" Foreground=\"-65536\">" +
      "<property><name><![CDATA[kind]]></name><value><![CDATA[title]]></value></property>" +
      "<![CDATA[Sales <2024>]]></TextElement>" +
      "<SpaceElement ID=\"Space1\" Space=\"20\"/>" +
      "<TableElement ID=\"Table1\"><Table Rows=\"3\" Cols=\"2\" HeaderRow=\"1\">" +
      "<TR><TD>Name</TD><TD>Total</TD></TR><TR><TD>east</TD><TD>10</TD></TR>" +
      "<TR><TD>west</TD><TD Null=\"true\"/></TR></Table></TableElement>" +
      "<PageBreakElement ID=\"PageBreak1\"/>" +
      "</Report>";

   /**
    * Builder type 1 reads here and writes in saveAndRead, so a round trip uses one format both
    * ways.
    */
   static ReportSheet read(byte[] data) throws Exception {
      return Builder.getBuilder(1, new ByteArrayInputStream(data)).read(".");
   }

   /**
    * Save a report with the template writer and read it again.
    */
   private static ReportSheet saveAndRead(ReportSheet sheet) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The written bytes are read back into a separate sheet that holds only what was saved.
      Builder.getBuilder(1, out).write(sheet);
      return read(out.toByteArray());
   }

   private static void assertContents(ReportSheet sheet) {
      StyleSheet style = (StyleSheet) sheet;
      // Four, because the header's text element is not counted among the body elements.
      assertEquals(4, style.getElementCount());
      String[] ids = {"Text1", "Space1", "Table1", "PageBreak1"};

      for(int i = 0; i < ids.length; i++) {
         assertEquals(ids[i], style.getElement(i).getID());
      }

      TextElement text = (TextElement) style.getElement(0);
      // The CDATA section keeps "<2024>" as text, not markup.
      assertEquals("Sales <2024>", text.getText());
      assertEquals(2, text.getAlignment());
      assertEquals(-65536, text.getForeground().getRGB());
      assertEquals("title", text.getProperty("kind"));

      TableLens table = ((TableElement) style.getElement(2)).getTable();
      assertEquals(2, table.getColCount());
      assertEquals("east", table.getObject(1, 0));
      // The TD with Null="true" reads back as null, not as an empty string.
      assertNull(table.getObject(2, 1));

      // Selects the header whose number matches the Header Type attribute in SRT; the two header
      // calls below read that header.
      sheet.setCurrentHeader(256);
      assertEquals(1, sheet.getHeaderElementCount());
      assertEquals("Page header", ((TextElement) sheet.getHeaderElement(0)).getText());
      // Comes from the Left attribute of the Report element.
      assertEquals(0.75, sheet.getMargin().left, 1e-9);
   }

   /**
    * The same checks run on the parsed template and again on its written and reread copy.
    */
   @Test
   void templateReadWrittenAndReadAgain() throws Exception {
      ReportSheet sheet = read(SRT.getBytes("UTF-8"));
      assertContents(sheet);

      ReportSheet again = saveAndRead(sheet);

      assertContents(again);
   }

   /**
    * A chart saved in a template keeps its style, title, colors, size and
    * data when the template is read again.
    */
   @Test
   void chartKeptWhenSavedAndReadAgain() throws Exception {
      StyleSheet sheet = (StyleSheet) read(SRT.getBytes("UTF-8"));
      // As the asserts show, the first array gives the dataset labels and the second the labels;
      // data[1][1] is 15, and 4 by 2.5 is the element size.
      ChartElementDef chart = new ChartElementDef(sheet, new DefaultChartLens(
         new String[] {"2023", "2024"}, new String[] {"east", "west"},
         new Number[][] {{10, 7}, {5, 15}}), 4, 2.5);
      chart.setID("Chart1");
      chart.getChartDescriptor().setChartStyle(13);
      chart.getChartDescriptor().setYTitle("Sales");
      chart.getChartDescriptor().getPlotDescriptor().setColor(1, new Color(200, 20, 10));
      sheet.addElement(chart);
      ChartElementDef again = (ChartElementDef) ((StyleSheet) saveAndRead(sheet))
         .getElement("Chart1");
      ChartDescriptor desc = again.getChartDescriptor();

      assertEquals(13, desc.getChartStyle());
      assertEquals("Sales", desc.getYTitle());
      assertEquals(new Color(200, 20, 10), desc.getPlotDescriptor().getColor(1));
      assertEquals(4.0, again.getSize().width, 1e-6);
      assertEquals(2.5, again.getSize().height, 1e-6);
      assertEquals("west", again.getChart().getLabel(1));
      assertEquals("2024", again.getChart().getDatasetLabel(1));
      assertEquals(15.0, again.getChart().getData(1, 1).doubleValue());
   }

   /**
    * A table with a table style saved in a template keeps its style and its
    * data when the template is read again.
    */
   @Test
   void styledTableKeptWhenSavedAndReadAgain() throws Exception {
      StyleSheet sheet = (StyleSheet) read(SRT.getBytes("UTF-8"));
      Professional style = new Professional();
      // The flag is set to false, so the reread style must carry the flag's value and not only the
      // style name.
      style.setApplyFont(false);
      ((TableElementDef) sheet.getElement("Table1")).setStyle(style);
      TableElementDef again = (TableElementDef) ((StyleSheet) saveAndRead(sheet))
         .getElement("Table1");

      assertEquals("Professional", again.getStyle().getName());
      assertFalse(again.getStyle().isApplyFont());
      assertEquals("east", again.getTable().getObject(1, 0));
   }

   /**
    * A painter and a map saved in a template keep their size, painter and
    * the map's settings when the template is read again.
    */
   @Test
   void paintersKeptWhenSavedAndReadAgain() throws Exception {
      StyleSheet sheet = (StyleSheet) read(SRT.getBytes("UTF-8"));
      PainterElementDef bullet = new PainterElementDef(sheet, new BulletPainter(), 0.5, 0.25);
      MapElementDef map = new MapElementDef(sheet, null, 4, 2);
      bullet.setID("Bullet1");
      map.setID("Map1");
      map.setShowLabels(true);
      map.setLegendPosition(2);
      sheet.addElement(bullet);
      sheet.addElement(map);
      StyleSheet again = (StyleSheet) saveAndRead(sheet);
      PainterElementDef bullet2 = (PainterElementDef) again.getElement("Bullet1");
      MapElementDef map2 = (MapElementDef) again.getElement("Map1");

      assertEquals(0.5, bullet2.getSize().width, 1e-6);
      // The painter must come back as the same painter class, not just as any painter.
      assertTrue(bullet2.getPainter() instanceof BulletPainter);
      assertEquals(2.0, map2.getSize().height, 1e-6);
      assertTrue(map2.isShowLabels());
      assertEquals(2, map2.getLegendPosition());
   }

   /**
    * A heading saved in a template keeps its level and numbering flags when
    * the template is read again.
    */
   @Test
   void headingKeptWhenSavedAndReadAgain() throws Exception {
      StyleSheet sheet = (StyleSheet) read(SRT.getBytes("UTF-8"));
      HeadingElementDef heading = new HeadingElementDef(sheet,
         new DefaultHeadingLens("Scope", 2));
      heading.setID("Heading1");
      heading.setShowNumber(false);
      sheet.addElement(heading);
      HeadingElementDef heading2 =
         (HeadingElementDef) ((StyleSheet) saveAndRead(sheet)).getElement("Heading1");

      // Level 2 comes from the DefaultHeadingLens argument.
      assertEquals(2, heading2.getLevel());
      assertFalse(heading2.isShowNumber());
   }

   /**
    * An image saved in a template comes back as an image with its path, path
    * type and size, an embedded one with its image.
    */
   @Test
   void imagesKeptWhenSavedAndReadAgain() throws Exception {
      StyleSheet sheet = (StyleSheet) read(SRT.getBytes("UTF-8"));
      ImageElementDef logo = new ImageElementDef(sheet);
      ImageElementDef embedded = new ImageElementDef(sheet);
      logo.setID("Image1");
      logo.setPathType(ImageLocation.RESOURCE);
      logo.setPath("/images/logo.gif");
      logo.setSize(new Size(1.5f, 0.5f));
      embedded.setID("Image2");
      embedded.setEmbedded(true);
      embedded.setImage(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB));
      sheet.addElement(logo);
      sheet.addElement(embedded);
      StyleSheet again = (StyleSheet) saveAndRead(sheet);
      ImageElementDef logo2 = (ImageElementDef) again.getElement("Image1");
      ImageElementDef embedded2 = (ImageElementDef) again.getElement("Image2");

      assertEquals("/images/logo.gif", logo2.getPath());
      assertEquals(ImageLocation.RESOURCE, logo2.getPathType());
      assertEquals(1.5, logo2.getSize().width, 1e-6);
      // Width 3 comes from the embedded BufferedImage, so the image itself was saved, not only the
      // embedded flag.
      assertEquals(3, embedded2.getImage().getWidth(null));
   }

   /**
    * A table saved in a template keeps its layout, padding, column widths
    * and data view when the template is read again.
    */
   @Test
   void tableSettingsKeptWhenSavedAndReadAgain() throws Exception {
      StyleSheet sheet = (StyleSheet) read(SRT.getBytes("UTF-8"));
      TableElementDef table = (TableElementDef) sheet.getElement("Table1");
      DataViewAttr view = new DataViewAttr();
      view.setDataViewName("Regions");
      table.setLayout(2);
      table.setPadding(new Insets(1, 2, 3, 4));
      table.setFixedWidths(new int[] {50, 80});
      table.setDataViewAttr(view);
      // The freehand layout is built on the table's own lens, and the check below compares region
      // counts with the original rather than with a fixed number.
      table.setFreehandLayout(new FreehandLayout(table.getTable()));
      TableElementDef again = (TableElementDef) ((StyleSheet) saveAndRead(sheet))
         .getElement("Table1");

      assertEquals(2, again.getLayout());
      assertEquals(new Insets(1, 2, 3, 4), again.getPadding());
      assertArrayEquals(new int[] {50, 80}, again.getFixedWidths());
      assertEquals("Regions", again.getDataViewAttr().getDataViewName());
      assertEquals(table.getFreehandLayout().getRegionCount(),
                   again.getFreehandLayout().getRegionCount());
   }

   /**
    * A cube element saved in a template is read again as a cube element,
    * with its display type.
    */
   @Test
   void cubeKeptWhenSavedAndReadAgain() throws Exception {
      // A fresh StyleSheet without the template, so the cube is its only element.
      StyleSheet sheet = new StyleSheet();
      CubeElementDef cube = new CubeElementDef(sheet);
      cube.setID("Cube1");
      cube.setDisplayType(2);
      sheet.addElement(cube);
      ReportElement again = ((StyleSheet) saveAndRead(sheet)).getElement("Cube1");

      assertEquals(2, ((CubeElementDef) again).getDisplayType());
   }

   @Test
   void reportExportedAsTextThroughItsFactory() throws Exception {
      ReportSheet sheet = read(SRT.getBytes("UTF-8"));
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      // The text output must hold both the title text and a table cell.
      Builder.getBuilder(Builder.getType("TEXT"), out).write(sheet);
      String text = out.toString("UTF-8");

      assertTrue(text.contains("Sales <2024>"), text);
      assertTrue(text.contains("east"), text);
   }

   @Test
   void reportWithItsDataSavedAndReadBack() throws Exception {
      ReportSheet sheet = read(SRT.getBytes("UTF-8"));
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      // saveReport and readReport use a stream format of their own, and the reread report must
      // pass the same checks as the template.
      Builder.saveReport(sheet, out);
      assertContents(Builder.readReport(new ByteArrayInputStream(out.toByteArray())));
   }

   @Test
   void tablesExportedAsCSV() throws Exception {
      ReportSheet sheet = read(SRT.getBytes("UTF-8"));
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      Builder.getBuilder(Builder.getType("csv"), out).write(sheet);
      // Only the table reaches the CSV: the header row, one line per row and the null cell as an
      // empty field after the comma; line ends are turned into \n before comparing.
      assertEquals("Name,Total\neast,10\nwest,\n",
                   out.toString("UTF-8").replace("\r\n", "\n"));
   }

   /**
    * Reads the template and writes it with the builder for the named format; option is the third
    * getBuilder argument and is null in every call in this file.
    */
   static byte[] export(String format, Object option) throws Exception {
      ReportSheet sheet = read(SRT.getBytes("UTF-8"));
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      Builder.getBuilder(Builder.getType(format), out, option).write(sheet);
      return out.toByteArray();
   }

   @Test
   void reportExportedAsPostScript() throws Exception {
      // ISO-8859-1 maps each byte to one char, so the checks work on any byte content.
      String ps = new String(export("POSTSCRIPT", null), "ISO-8859-1");

      assertTrue(ps.startsWith("%!PS"), ps);
      assertTrue(ps.contains("east"), ps);
   }

   @Test
   void reportExportedAsSVG() throws Exception {
      String svg = new String(export("SVG", null), "UTF-8");

      assertTrue(svg.contains("<svg"), svg);
      assertTrue(svg.contains("east"), svg);
   }

   @Test
   void reportExportedAsRTFText() throws Exception {
      String rtf = new String(export("RTF", null), "ISO-8859-1");

      assertTrue(rtf.startsWith("{\\rtf"), rtf);
      assertTrue(rtf.contains("east"), rtf);
   }

   @Test
   void reportTablesExportedAsCSV() throws Exception {
      // The same CSV content as above, compared without turning line ends into \n.
      assertEquals("Name,Total\neast,10\nwest,\n", new String(export("CSV", null), "UTF-8"));
   }

   @Test
   void tableOfContentsReadFromTemplate() throws Exception {
      // Seven level spacings given in one comma-separated attribute.
      String srt = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
         "<Report Type=\"StyleSheet\"><Version>9.1</Version>" +
         "<TOCElement ID=\"TOC1\" levelsp=\"10,20,30,40,50,60,70\"/></Report>";
      TOCElementDef toc = (TOCElementDef) ((StyleSheet) read(srt.getBytes("UTF-8"))).getElement(0);

      assertEquals("TOC1", toc.getID());
      // Level keys start at "1", so key "3" gets the third value, 30.
      assertEquals("30", toc.getTOC().getLevelSpacings().get("3"));
   }

   @Test
   void reportExportedAsPDF() throws Exception {
      assertTrue(new String(export("PDF", null), "ISO-8859-1").startsWith("%PDF"));
   }

   @Test
   void formatsByNameAndExtension() {
      // Names work in either case, as "csv" and "CSV" both do above; an unknown name gives -1 and
      // an unknown export type number gives null.
      assertEquals(9, Builder.getType("pdf"));
      assertEquals(6, Builder.getType("RTF_LAYOUT"));
      assertEquals(-1, Builder.getType("no such format"));
      assertEquals("xls", Builder.getExportType(1003).getExtension());
      assertEquals("PDF", Builder.getFormatString(1001));
      assertNull(Builder.getExportType(999));
      // Type 1 has an export type entry, but that entry reports export as not supported.
      assertFalse(Builder.getExportType(1).isExportSupported());
   }

   @Test
   void reportExportedAsExcelIsReadByPOI() throws Exception {
      HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(export("EXCEL", null)));
      HSSFSheet sheet = book.getSheetAt(0);
      // String and numeric cell values are gathered in a set, so the checks do not depend on where
      // in the sheet they are.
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
      // The table text "10" must arrive as the number 10.0, not as a string.
      assertTrue(values.contains(Double.valueOf(10)), values.toString());
   }

   @Test
   void numberWithMessageFormatExportedAsExcel() throws Exception {
      ReportSheet sheet = read(SRT.getBytes("UTF-8"));
      TableElement table = (TableElement) ((StyleSheet) sheet).getElement(2);
      // The anonymous lens gives a message format for column 1 only, and the export must still
      // write 12 as a numeric cell rather than as formatted text.
      table.setTable(new AttributeTableLens(new DefaultTableLens(new Object[][] {
         {"Name", "Total"}, {"east", Integer.valueOf(12)}})) {
         @Override
         public Format getFormat(int r, int c) {
            return c == 1 ? new MessageFormat("{0} units") : null;
         }
      });
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      Builder.getBuilder(Builder.getType("EXCEL"), out, null).write(sheet);
      HSSFSheet xls = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
      boolean found = false;

      for(Iterator rows = xls.rowIterator(); rows.hasNext();) {
         for(Iterator cells = ((HSSFRow) rows.next()).cellIterator(); cells.hasNext();) {
            HSSFCell cell = (HSSFCell) cells.next();
            // found stays true once any numeric cell holds 12.
            found |= cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC &&
               cell.getNumericCellValue() == 12;
         }
      }

      assertTrue(found);
   }

   @Test
   void reportExportedAsPowerPointIsReadByPOI() throws Exception {
      SlideShow ppt = new SlideShow(new ByteArrayInputStream(export("PPT", null)));
      // POI must be able to parse the bytes as a slide show with at least one slide.
      assertTrue(ppt.getSlides().length >= 1);
   }
}
