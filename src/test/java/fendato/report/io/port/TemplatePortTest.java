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
      return Tool.parseXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
   }

   @Test
   void version8TemplateIsBroughtToCurrent() throws Exception {
      Document doc = parse("<Report><Version>8.0</Version>" +
         "<ReportProperty Name=\"date.format\"><![CDATA[NONE]]></ReportProperty>" +
         "<ReportProperty Name=\"title\"><![CDATA[NONE]]></ReportProperty>" +
         "<ChartElement ID=\"Chart1\"><ChartDescriptor/></ChartElement>" +
         "<MapElement ID=\"Map1\"><layer/><layer/></MapElement>" +
         "<BeanPropertyDefinition ElementProperty=\"XLabelRotation\" Type=\"double\"/>" +
         "</Report>");

      doc = TransformerManager.getManager("template").transform(doc);
      Element root = doc.getDocumentElement();

      assertEquals("9.1", Tool.getValue(Tool.getChildNodeByTagName(root, "Version")));
      // 8.0 -> 8.5: charts take the default effect, NONE date formats are cleared
      Element desc = (Element) root.getElementsByTagName("ChartDescriptor").item(0);
      assertEquals("true", desc.getAttribute("applyEffect"));
      Element prop = (Element) root.getElementsByTagName("ReportProperty").item(0);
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
}
