/*
 * Checks that old report templates are upgraded to the current 9.1 format. XML is parsed and
 * passed through the "template" TransformerManager, which runs the version transformers in turn,
 * and each step's rewrites are then checked on the result. The 4.5 tests go end to end by opening
 * the text through Builder as a StyleSheet. One test runs Srt6_5Transformer alone, and a 9.1
 * document must come through unchanged.
 */
package fendato.report.io.port;

import static org.junit.jupiter.api.Assertions.*;

import fendato.util.Tool;
import fendato.util.TransformerManager;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TemplatePortTest {
   private static Document parse(String xml) throws Exception {
      // The text is turned into UTF-8 bytes because Tool.parseXML reads from a stream.
      return Tool.parseXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
   }

   @Test
   void version8TemplateIsBroughtToCurrent() throws Exception {
      // The 8.0 document holds one case for each rewrite checked below: two properties set to
      // NONE, a chart descriptor without applyEffect, a map with layer children and a bean
      // property typed double.
      Document doc = parse("<Report><Version>8.0</Version>" +
         "<ReportProperty Name=\"date.format\"><![CDATA[NONE]]></ReportProperty>" +
         "<ReportProperty Name=\"title\"><![CDATA[NONE]]></ReportProperty>" +
         "<ChartElement ID=\"Chart1\"><ChartDescriptor/></ChartElement>" +
         "<MapElement ID=\"Map1\"><layer/><layer/></MapElement>" +
         "<BeanPropertyDefinition ElementProperty=\"XLabelRotation\" Type=\"double\"/>" +
         "</Report>");

      // The document transform returns is kept and used from here on, not the one passed in.
      doc = TransformerManager.getManager("template").transform(doc);
      Element root = doc.getDocumentElement();

      assertEquals("9.1", Tool.getValue(Tool.getChildNodeByTagName(root, "Version")));
      // 8.0 -> 8.5: charts take the default effect, NONE date formats are cleared
      Element desc = (Element) root.getElementsByTagName("ChartDescriptor").item(0);
      assertEquals("true", desc.getAttribute("applyEffect"));
      Element prop = (Element) root.getElementsByTagName("ReportProperty").item(0);
      // Only the date.format property loses its NONE; the title below keeps it, so the rewrite
      // goes by property name and not by value.
      assertEquals("", prop.getFirstChild().getNodeValue());
      Element title = (Element) root.getElementsByTagName("ReportProperty").item(1);
      assertEquals("NONE", Tool.getValue(title));
      // 8.5 -> 9.1: maps lose their children, rotation becomes a number
      Element map = (Element) root.getElementsByTagName("MapElement").item(0);
      assertFalse(map.hasChildNodes());
      Element bean = (Element) root.getElementsByTagName("BeanPropertyDefinition").item(0);
      assertEquals("java.lang.Number", bean.getAttribute("Type"));
   }

   @Test
   void currentTemplateIsLeftAlone() throws Exception {
      // Already at 9.1, with applyEffect false and a layer under the map: the checks fail if any
      // transformer rewrites the effect or drops the layer.
      Document doc = parse("<Report><Version>9.1</Version>" +
         "<ChartElement><ChartDescriptor applyEffect=\"false\"/></ChartElement>" +
         "<MapElement><layer/></MapElement></Report>");

      doc = TransformerManager.getManager("template").transform(doc);
      Element root = doc.getDocumentElement();

      assertEquals("9.1", Tool.getValue(Tool.getChildNodeByTagName(root, "Version")));
      assertEquals("false", ((Element) root.getElementsByTagName("ChartDescriptor").item(0))
         .getAttribute("applyEffect"));
      assertTrue(root.getElementsByTagName("MapElement").item(0).hasChildNodes());
   }
   /**
    * A 4.5 template goes through each transformer (5.1 brings it to 6.0,
    * which the 6.5 one takes) and opens as a report.
    */
   @Test
   void version45TemplateOpens() throws Exception {
      String srt = "<Report Type=\"StyleSheet\"><Version>4.5</Version>" +
         "<ReportProperty Name=\"date.format\"><![CDATA[NONE]]></ReportProperty>" +
         "<TextElement ID=\"Text1\"><![CDATA[Old title]]></TextElement>" +
         "<TableElement ID=\"Table1\"><Table Rows=\"2\" Cols=\"1\" HeaderRow=\"1\">" +
         "<TR><TD>Name</TD></TR><TR><TD>east</TD></TR></Table></TableElement></Report>";
      // Builder reads the 4.5 text as a report, and the checks show the transformer chain ran on
      // the way.
      fendato.report.StyleSheet sheet = (fendato.report.StyleSheet)
         fendato.report.io.Builder.getBuilder(1, new ByteArrayInputStream(
            srt.getBytes("UTF-8"))).read(".");

      assertEquals("Old title", ((fendato.report.TextElement) sheet.getElement("Text1")).getText());
      // The table declares one header row, so row 1, column 0 is the first data value.
      assertEquals("east", ((fendato.report.TableElement) sheet.getElement("Table1"))
         .getTable().getObject(1, 0));
      // the 8.0 transformer clears a NONE date format
      assertEquals("", sheet.getProperty("date.format"));
   }

   /**
    * A 4.5 template with a chart (a Style and no Styles) opens with its
    * chart in the current style code (5.0 turns the old 3D pie code 8 into
    * 9, with pie labels) and its data.
    */
   @Test
   void version45TemplateWithChartOpens() throws Exception {
      // By the checks below, the second line of the chart text gives the category labels and each
      // following line a dataset, so dataset 0 holds 10 and 20 and label 1 is West.
      String srt = "<Report Type=\"StyleSheet\"><Version>4.5</Version>" +
         "<ChartElement ID=\"Chart1\"><ChartDescriptor/>" +
         "<Chart Datasets=\"2\" Size=\"2\" Style=\"8\">" +
         "<![CDATA[Sales|Cost|\nEast|West|\n10|20\n5|8]]></Chart></ChartElement></Report>";
      fendato.report.ChartElement chart = (fendato.report.ChartElement)
         ((fendato.report.StyleSheet) fendato.report.io.Builder.getBuilder(1,
         new ByteArrayInputStream(srt.getBytes("UTF-8"))).read(".")).getElement("Chart1");

      assertEquals(9, chart.getChartDescriptor().getChartStyle());
      assertTrue(chart.getChartDescriptor().getPlotDescriptor().isShowPieLabels());
      assertEquals(20.0, chart.getChart().getData(0, 1).doubleValue());
      assertEquals("West", chart.getChart().getLabel(1));
   }

   /**
    * A 4.5 table grouped without a query opens as a report, with its data.
    */
   @Test
   void version45GroupedTableWithoutQueryOpens() throws Exception {
      // The group filter names no query; the test passes only if reading does not fail on it and
      // the table data survives.
      String srt = "<Report Type=\"StyleSheet\"><Version>4.5</Version>" +
         "<TableElement ID=\"Table1\"><Table Rows=\"2\" Cols=\"1\" HeaderRow=\"1\">" +
         "<TR><TD>Name</TD></TR><TR><TD>east</TD></TR></Table>" +
         "<filter type=\"group\"><group sorted=\"true\"/></filter></TableElement></Report>";
      fendato.report.StyleSheet sheet = (fendato.report.StyleSheet)
         fendato.report.io.Builder.getBuilder(1, new ByteArrayInputStream(
            srt.getBytes("UTF-8"))).read(".");

      assertEquals("east", ((fendato.report.TableElement) sheet.getElement("Table1"))
         .getTable().getObject(1, 0));
   }

   /**
    * A 6.5 table format on column ten keeps column ten in its new path.
    */
   @Test
   void version65ColumnPathKeepsTwoDigitColumn() throws Exception {
      // The column path names column 10, two digits, where a rewrite that handled a single digit
      // would split it.
      Document doc = parse("<Report><Version>6.5</Version><TableElement ID=\"Table1\">" +
         "<Table Rows=\"2\" Cols=\"11\" HeaderRow=\"1\"><TR><TD>Name</TD></TR></Table>" +
         "<tableDataAttr><tableFormatAttr><aTableFormat><tableDataPath><level>-1</level>" +
         "<col>true</col><row>false</row><type>512</type><dtype>string</dtype>" +
         "<path><aPath><![CDATA[Col [10]]]></aPath></path></tableDataPath></aTableFormat>" +
         "</tableFormatAttr></tableDataAttr></TableElement></Report>");

      // Only the 6.5 transformer runs here, not the whole chain, so the check sees that one step's
      // output.
      doc = new Srt6_5Transformer().transform(doc);

      // The prefix becomes Column and the index 10 stays whole.
      assertEquals("Column [10]",
         Tool.getValue(doc.getDocumentElement().getElementsByTagName("aPath").item(0)));
   }
}
