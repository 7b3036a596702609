/*
 * Reads a map binding from XML, runs it over a table and writes it back. The XML ties a geography
 * column to a layer of the shared layer manager and names the column to sum. createFilter yields a
 * MapTableLens holding that same MapAttr. A second binding, parsed from the written XML, carries
 * the layer visibility set in between.
 */
package fendato.report.internal.binding;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.TableLens;
import fendato.report.internal.table.XTableLens;
import fendato.report.map.MapFeature;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.report.map.MapTableLens;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class MapBindingAttrTest {
   /**
    * A map element's binding read from its template: the rows of a table are
    * summed by the features their geography column names (a name no feature
    * has stays out), and the binding writes itself back the same.
    */
   @Test
   void mapBindingOverTable() throws Exception {
      // The layer id is taken from the manager rather than written by hand, so the XML names
      // whatever id this layer has.
      MapLayer state = manager().getLayer("STATE_CODE");
      // ref embeds the XML each BaseField writes for itself, so the geography and aggregate parts
      // have the form a saved binding has.
      String xml = "<bindingAttr class=\"MapBindingAttr\" type=\"3\">" +
         "<filter class=\"MapAttr\" zoomLevel=\"1.0\" toolType=\"2\" viewX=\"-100\" " +
         "viewY=\"-100\" formula=\"Sum\"><geography layer=\"" + state.getId() + "\">" +
         ref("State") + "</geography><aggregate>" + ref("Sales") + "</aggregate>" +
         "</filter></bindingAttr>";
      MapBindingAttr binding = new MapBindingAttr();
      binding.parseXML(Tool.parseXML(new StringReader(xml)).getDocumentElement());
      MapAttr map = binding.getMapAttr();
      assertEquals(2, map.getToolType());
      assertTrue(map.isGeographyColumn(state));

      XTableLens data = new XTableLens(new XEmbeddedTable(
         new String[] {"string", "integer"}, new Object[][] {
         {"State", "Sales"}, {"Nevada", 20}, {"California", 100}, {"Oregon", 7},
         {"Nevada", 30}}));
      // Nevada's two rows become one sum of 50 (20 + 30), California keeps 100 and Oregon drops
      // out, so three rows remain counting row 0.
      TableLens table = binding.createFilter(data, null, 7);

      assertTrue(table instanceof MapTableLens);
      assertSame(map, ((MapTableLens) table).getXMapInfo());
      assertEquals(3, table.getRowCount());
      // CA lands in row 1 and NV in row 2, each with its feature in column 2 and its sum in column
      // 1.
      assertEquals("CA", ((MapFeature) table.getObject(1, 2)).getCode());
      assertEquals(100.0, ((Number) table.getObject(1, 1)).doubleValue());
      assertEquals("NV", ((MapFeature) table.getObject(2, 2)).getCode());
      assertEquals(50.0, ((Number) table.getObject(2, 1)).doubleValue());

      // a hidden layer is written and read back with the binding
      map.setLayerVisible(state, false);
      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);
      binding.writeXML(writer);
      writer.flush();
      MapBindingAttr binding2 = new MapBindingAttr();
      binding2.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());
      assertFalse(binding2.getMapAttr().isLayerVisible(state));
      assertEquals("Sales", binding2.getMapAttr().getAggregateColumn().getAttribute());
      // With the state layer hidden, the binding read back counts no visible layer at all.
      assertEquals(0, binding2.getMapAttr().getVisibleLayerCount());
   }

   /**
    * Serializes one field through its own writeXML; the flush pushes the PrintWriter's buffered
    * text into the StringWriter before it is read.
    */
   private static String ref(String name) {
      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);
      new BaseField(name).writeXML(writer);
      writer.flush();
      return buf.toString();
   }

   /**
    * The layer manager over the map database the build ships (California, Nevada).
    */
   private static MapLayerManager manager() throws Exception {
      return MapLayerManager.getManager();
   }
}
