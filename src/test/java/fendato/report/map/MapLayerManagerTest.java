package fendato.report.map;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Enumeration;

import org.junit.jupiter.api.Test;

class MapLayerManagerTest {
   /**
    * The layers of a map database and their features, with the shapes read
    * from the features' WKB geometry.
    */
   @Test
   void layersAndFeatures() throws Exception {
      File dir = Files.createTempDirectory("mapdb").toFile();
      createMapDatabase(dir);
      ReportEnv.setProperty("map.shp.dir", dir.getPath());

      MapLayerManager mgr = MapLayerManager.getManager();
      assertEquals(2, mgr.getLayerCount());

      MapLayer state = mgr.getLayer("STATE_CODE");
      assertEquals("State", state.getName());
      assertTrue(state.getIdentifyingAttributes().contains("STATE_CODE"));
      assertSame(state, mgr.getLayers(2).nextElement());
      assertEquals("Nation", ((MapLayer) mgr.getLayers().nextElement()).getName());

      MapFeature ca = state.getFeature("CA");
      assertEquals("California", ca.getName());
      Shape shape = ca.getShape();
      assertTrue(shape.contains(2, 2));
      assertFalse(shape.contains(12, 2));
      // the inner ring is a hole
      assertFalse(shape.contains(5, 5));

      // features overlapping a box: only NV reaches past x = 11
      Enumeration en = state.getFeatures(new Rectangle2D.Double(11, 0, 5, 5));
      assertEquals("NV", ((MapFeature) en.nextElement()).getCode());
      assertFalse(en.hasMoreElements());

      Enumeration names = state.getFeatureNames();
      assertEquals("California", names.nextElement());
      assertEquals("Nevada", names.nextElement());
      MapFeature.close();
   }

   private static void createMapDatabase(File dir) throws Exception {
      Class.forName("org.hsqldb.jdbcDriver");
      Connection conn = DriverManager.getConnection(
         "jdbc:hsqldb:" + dir.getPath() + "/mapdb", "sa", "");
      Statement stmt = conn.createStatement();
      stmt.execute("create table LAYER (LAYER_ID int, LAYER_NAME varchar(40), " +
         "ZOOM_THRESHOLD double, LEVEL int, POINT_TYPE boolean, " +
         "CODE_ATTRIBUTE varchar(40), INCOMPLETE boolean)");
      stmt.execute("create table LAYER_CODES (LAYER_ID int, COLUMN_NAME varchar(40))");
      stmt.execute("create table FEATURE (FEATURE_ID int, LAYER_ID int, " +
         "FEATURE_NAME varchar(40), FEATURE_CODE varchar(10), CONTINENT_CODE varchar(10), " +
         "NATION_CODE varchar(10), STATE_CODE varchar(10), COUNTY_CODE varchar(10), " +
         "ZIP3_CODE varchar(10), BOUNDS_X double, BOUNDS_Y double, BOUNDS_WIDTH double, " +
         "BOUNDS_HEIGHT double, ANCHOR_X double, ANCHOR_Y double, LABEL_X double, " +
         "LABEL_Y double, DISPLAY_WEIGHT double)");
      stmt.execute("create table FEATURE_SHAPES (FEATURE_ID int, GEOMETRY varbinary(1000))");
      stmt.execute("insert into LAYER values (2, 'State', 0, 2, false, 'STATE_CODE', false)");
      stmt.execute("insert into LAYER values (1, 'Nation', 0, 1, false, 'NATION_CODE', false)");
      stmt.execute("insert into LAYER_CODES values (2, 'STATE_CODE')");
      stmt.execute("insert into LAYER_CODES values (2, 'NATION_CODE')");
      stmt.execute("insert into FEATURE values (1, 2, 'California', 'CA', 'NA', 'US', " +
         "'CA', null, null, 0, 0, 10, 10, 5, 5, 0, 0, 1)");
      stmt.execute("insert into FEATURE values (2, 2, 'Nevada', 'NV', 'NA', 'US', " +
         "'NV', null, null, 10, 0, 10, 10, 15, 5, 0, 0, 1)");

      PreparedStatement ins = conn.prepareStatement("insert into FEATURE_SHAPES values (?, ?)");
      ins.setInt(1, 1);
      ins.setBytes(2, polygon(new double[][] {{0, 0, 10, 0, 10, 10, 0, 10, 0, 0},
                                              {4, 4, 6, 4, 6, 6, 4, 6, 4, 4}}));
      ins.execute();
      ins.setInt(1, 2);
      ins.setBytes(2, polygon(new double[][] {{10, 0, 20, 0, 20, 10, 10, 10, 10, 0}}));
      ins.execute();
      stmt.execute("shutdown");
      conn.close();
   }

   /**
    * A WKB polygon (little endian) of rings of x, y pairs.
    */
   private static byte[] polygon(double[][] rings) {
      ByteBuffer buf = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
      buf.put((byte) 1).putInt(3).putInt(rings.length);

      for(double[] ring : rings) {
         buf.putInt(ring.length / 2);

         for(double v : ring) {
            buf.putDouble(v);
         }
      }

      byte[] bytes = new byte[buf.position()];
      buf.flip();
      buf.get(bytes);
      return bytes;
   }
}
