package fendato.report.map;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.MapElement;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.table.XTableLens;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.util.XMapInfo;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class MapLayerManagerTest {
   /**
    * The layers of a map database and their features, with the shapes read
    * from the features' WKB geometry.
    */
   @Test
   void layersAndFeatures() throws Exception {
      MapLayerManager mgr = manager();
      assertEquals(2, mgr.getLayerCount());

      MapLayer state = mgr.getLayer("STATE_CODE");
      assertEquals("State", state.getName());
      assertTrue(state.getIdentifyingAttributes().contains("STATE_CODE"));
      assertSame(state, mgr.getLayers(3).nextElement());
      assertEquals("Nation", ((MapLayer) mgr.getLayers().nextElement()).getName());

      MapFeature ca = state.getFeature("CA");
      assertEquals("California", ca.getName());
      Shape shape = ca.getShape();
      assertTrue(shape.contains(2, 2));
      assertFalse(shape.contains(12, 2));
      // the inner ring is a hole
      assertFalse(shape.contains(5, 5));
      // the levels say which code of a feature holds its enclosing nation
      assertTrue(new MapResolverHelper(info(state)).isParent(
         mgr.getLayer("NATION_CODE").getFeature("US"), ca));

      // features overlapping a box: only NV reaches past x = 11
      Enumeration en = state.getFeatures(new Rectangle2D.Double(11, 0, 5, 5));
      assertEquals("NV", ((MapFeature) en.nextElement()).getCode());
      assertFalse(en.hasMoreElements());

      Enumeration names = state.getFeatureNames();
      assertEquals("California", names.nextElement());
      assertEquals("Nevada", names.nextElement());
      MapFeature.close();
   }

   /**
    * A layer table: a row for each feature of the layer in view, matched by
    * name to the rows of the data table (a name no feature has stays out),
    * with the feature in the last column; its XML keeps the data and the
    * matches.
    */
   @Test
   void layerTable() throws Exception {
      MapLayer state = manager().getLayer("STATE_CODE");
      XMapInfo info = info(state);
      XTableLens data = new XTableLens(new XEmbeddedTable(
         new String[] {"string", "integer"}, new Object[][] {
         {"State", "Sales"}, {"Oregon", 7}, {"Nevada", 50}, {"California", 100}}));
      LayerTableLens table = new LayerTableLens(data, state, info);

      assertEquals(3, table.getRowCount());
      assertEquals(3, table.getColCount());
      assertEquals(1, table.getValueColumn());
      assertEquals("CA", ((MapFeature) table.getObject(1, 2)).getCode());
      assertEquals(100, table.getObject(1, 1));
      assertEquals(3, table.getBaseRowIndex(1));
      assertEquals("Nevada", table.getObject(2, 0));
      assertEquals(50, table.getObject(2, 1));

      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);
      table.writeXML(writer);
      writer.flush();
      LayerTableLens table2 = new LayerTableLens(info);
      table2.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());

      assertEquals(3, table2.getRowCount());
      assertEquals("NV", ((MapFeature) table2.getObject(2, 2)).getCode());
      assertEquals(50, table2.getObject(2, 1));
      assertEquals("California", table2.getObject(1, 0));
      assertEquals(Integer.class, table2.getTable().getColType(1));
   }

   /**
    * A name a user maps to a feature, and maps again to another: each
    * mapping is told to the listeners; a resolver read back from its
    * serialized form keeps the mapping and still finds codes.
    */
   @Test
   void userMappings() throws Exception {
      MapLayer state = manager().getLayer("STATE_CODE");
      FeatureNameResolver resolver = new FeatureNameResolver();
      List events = new ArrayList();
      resolver.addPropertyChangeListener(events::add);
      resolver.resolve(new HashMap(), "Calif", state.getFeature("CA"));
      resolver.resolve(new HashMap(), "Calif", state.getFeature("NV"));
      assertEquals(2, events.size());

      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(buf);
      out.writeObject(resolver);
      out.close();
      resolver = (FeatureNameResolver) new ObjectInputStream(
         new ByteArrayInputStream(buf.toByteArray())).readObject();
      assertEquals("NV", resolver.getFeatureCode(new HashMap(), "Calif", state));
      assertEquals("CA", resolver.getFeatureCode(new HashMap(), "California", state));
   }

   /**
    * A name a user maps to a feature that a lookup already found under its
    * full name is taken, and the same mapping again is a duplicate.
    */
   @Test
   void userMappingToLookedUpFeature() throws Exception {
      MapLayer state = manager().getLayer("STATE_CODE");
      FeatureNameResolver resolver = new FeatureNameResolver();
      assertEquals("CA", resolver.getFeatureCode(new HashMap(), "California", state));
      assertTrue(resolver.resolve(new HashMap(), "Calif", state.getFeature("CA")));
      assertFalse(resolver.resolve(new HashMap(), "Calif", state.getFeature("CA")));
      assertEquals("CA", resolver.getFeatureCode(new HashMap(), "Calif", state));
   }

   /**
    * A map element with no data draws the features of the base layer with
    * smooth (antialiased) edges, as image.antialias asks by default.
    */
   @Test
   void noDataMapIsAntialiased() throws Exception {
      manager();
      MapElement elem = (MapElement) Proxy.newProxyInstance(
         MapLayerManagerTest.class.getClassLoader(), new Class[] {MapElement.class},
         (proxy, method, args) -> method.getReturnType() == boolean.class ? false :
            method.getName().equals("getFeatureBackground") ? Color.white : null);
      BufferedImage img = new BufferedImage(720, 360, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      new MapPainter(null, elem).paint(g, 0, 0, 720, 360);
      g.dispose();

      // the features lie in the top left corner, away from the "No Data" box
      Set colors = new HashSet();

      for(int x = 0; x < 100; x++) {
         for(int y = 0; y < 100; y++) {
            colors.add(img.getRGB(x, y));
         }
      }

      assertTrue(colors.size() > 3, "colors: " + colors.size());
   }

   /**
    * The map info of a map of one layer, bound by the State column.
    */
   private static XMapInfo info(MapLayer layer) {
      FeatureNameResolver resolver = new FeatureNameResolver();

      return (XMapInfo) Proxy.newProxyInstance(
         MapLayerManagerTest.class.getClassLoader(), new Class[] {XMapInfo.class},
         (proxy, method, args) -> {
            switch(method.getName()) {
            case "getLayers":
               return Collections.enumeration(Collections.singleton(layer));
            case "isLayerVisible":
               return true;
            case "isParameterized":
               return false;
            case "getGeographyColumn":
               return layer.equals(args[0]) ? new BaseField("State") : null;
            case "getGeographyParameters":
               return Collections.emptyEnumeration();
            case "getResolver":
               return resolver;
            case "getViewRectangle":
               return new Rectangle2D.Double(-100, -100, 1000, 1000);
            case "getAggregateColumn":
               return new BaseField("Sales");
            default:
               return null;
            }
         });
   }

   /**
    * The layer manager of the map database the build ships.
    */
   public static MapLayerManager manager() throws Exception {
      return MapLayerManager.getManager();
   }
}
