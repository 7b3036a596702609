/*
 * Creates Derby tables named like Oracle's OLAP2 catalog views and fills them with one cube,
 * SALES_CUBE, two measures and a catalog folder. Builds OLAP metadata with a Geography dimension
 * (regions over cities), a Time dimension (years) and Sales and Cost measures with cells, and
 * serves it for the URL the Derby database reports. The registered data source uses the nested Db
 * driver, which hands the connector Derby connections disguised as OracleConnection proxies. After
 * OLAP is initialised, an OracleDomain refreshes its cubes from the catalog, and an
 * OracleOlapConnector lists child members and runs selections with a calculated measure, a
 * remainder, an empty region and blank-row suppression. Catalog rows and served metadata must
 * exist before refreshCubes, and the registry file and cache clearing must come before init.
 */
package fendato.analytic.olap.oracle;

import fendato.analytic.olap.OlapInitializer;
import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.uql.VariableTable;
import fendato.uql.XCubeSelection;
import fendato.uql.XCubeSelections;
import fendato.uql.XFactory;
import fendato.uql.XTableNode;
import fendato.uql.erm.ExpressionRef;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.util.LevelValue;
import fendato.util.KeyRing;
import oracle.express.olapi.data.full.ExpressDataProvider;
import oracle.jdbc.OracleConnection;
import oracle.olapi.metadata.mdm.MdmLevel;
import oracle.olapi.metadata.mdm.MdmLevelHierarchy;
import oracle.olapi.metadata.mdm.MdmMeasure;
import oracle.olapi.metadata.mdm.MdmMetadataProvider;
import oracle.olapi.metadata.mdm.MdmPrimaryDimension;
import oracle.olapi.metadata.mdm.MdmSchema;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An Oracle OLAP domain, with OLAP started as a licence with OLAP starts it,
 * reads its cubes from the OLAP catalog of the database (Derby here) and the
 * OLAP metadata (the stand-in holds the dimensions and cells this test gives
 * it); the connector lists the members under a member (none under a leaf)
 * and answers a query,
 * with a calculated measure parsed by the expression lexer and parser.
 */
public class OracleOlapConnectorTest {
   @Test
   public void domainReadsCubesAndConnectorAnswersQuery(@TempDir Path home) throws Exception {
      // Derby's log is kept in the temporary home rather than the working directory.
      System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
      String url;

      try(Connection conn = DriverManager.getConnection(DERBY);
          Statement stmt = conn.createStatement())
      {
         // The URL Derby reports for this connection is the key the metadata is served under
         // below, so it is read here and not taken from the DERBY constant.
         url = conn.getMetaData().getURL();
         // Derby folds the unquoted names to upper case, so these tables answer queries against
         // the ALL_OLAP2_* view names.
         stmt.execute("create table all_olap2_cubes(cube_name varchar(30), " +
                      "owner varchar(30), display_name varchar(30))");
         stmt.execute("create table all_olap2_cube_measures(cube_name varchar(30), " +
                      "measure_name varchar(30), owner varchar(30), display_name varchar(30))");
         stmt.execute("create table all_olap2_catalog_entity_uses(catalog_id varchar(10), " +
                      "child_entity_name varchar(30), entity_owner varchar(30))");
         stmt.execute("create table all_olap2_catalogs(catalog_id varchar(10), " +
                      "catalog_name varchar(30), parent_catalog_id varchar(10))");
         // 'Sales' is the display_name of SALES_CUBE, and it is the name the domain's getCube is
         // called with below.
         stmt.execute("insert into all_olap2_cubes values ('SALES_CUBE', 'OLAP', 'Sales')");
         stmt.execute("insert into all_olap2_cube_measures values " +
            "('SALES_CUBE', 'SALES', 'OLAP', 'Sales'), ('SALES_CUBE', 'COST', 'OLAP', 'Cost')");
         // Both measures are used by catalog '1', which the next row names SALES_FOLDER with no
         // parent; that matches the folder schema built below.
         stmt.execute("insert into all_olap2_catalog_entity_uses values " +
                      "('1', 'SALES', 'OLAP'), ('1', 'COST', 'OLAP')");
         stmt.execute("insert into all_olap2_catalogs values ('1', 'SALES_FOLDER', null)");
      }

      MdmPrimaryDimension geo = new MdmPrimaryDimension("GEO", "GEOGRAPHY", "Geography");
      // The hierarchy holds two levels, region above city; addMember's last argument is the parent
      // member's id, null for a top member.
      MdmLevelHierarchy ghier = geo.addLevelHierarchy("GEO.STD", "STANDARD", "Standard", true);
      MdmLevel region = ghier.addLevel("GEO.REGION", "REGION", "Region");
      MdmLevel city = ghier.addLevel("GEO.CITY", "CITY", "City");
      geo.addMember(ghier, region, "EAST", "East", null);
      geo.addMember(ghier, region, "WEST", "West", null);
      // East gets Boston and New York, West only San Francisco, so the child lookup under EAST
      // below yields two names.
      geo.addMember(ghier, city, "BOS", "Boston", "EAST");
      geo.addMember(ghier, city, "NYC", "New York", "EAST");
      geo.addMember(ghier, city, "SF", "San Francisco", "WEST");
      MdmPrimaryDimension time = new MdmPrimaryDimension("TIME", "TIME", "Time");
      MdmLevelHierarchy thier = time.addLevelHierarchy("TIME.CAL", "CALENDAR", "Calendar", true);
      MdmLevel year = thier.addLevel("TIME.YEAR", "YEAR", "Year");
      time.addMember(thier, year, "Y2004", "2004", null);
      time.addMember(thier, year, "Y2005", "2005", null);
      // This array fixes the coordinate order of setCell: a Geography member id first, then a Time
      // member id.
      MdmPrimaryDimension[] dims = {geo, time};
      MdmMeasure sales = new MdmMeasure("M.SALES", "SALES", "Sales", dims);
      sales.setCell(100, "EAST", "Y2004");
      sales.setCell(80, "WEST", "Y2004");
      sales.setCell(120, "EAST", "Y2005");
      MdmMeasure cost = new MdmMeasure("M.COST", "COST", "Cost", dims);
      // Cost has no Y2005 cells; with Time defaulting to Y2004 in the queries below, every region
      // but a later-added one still has a Cost value.
      cost.setCell(70, "EAST", "Y2004");
      cost.setCell(50, "WEST", "Y2004");
      // The schema tree ROOT > SALES_FOLDER puts both measures under the folder whose name the
      // catalog rows use.
      MdmSchema root = new MdmSchema("ROOT", "ROOT", null);
      MdmSchema folder = new MdmSchema("S1", "SALES_FOLDER", null);
      root.addSubSchema(folder);
      folder.addMeasure(sales);
      folder.addMeasure(cost);
      MdmMetadataProvider metadata = new MdmMetadataProvider(root);
      metadata.add(geo);
      metadata.add(time);
      metadata.add(sales);
      metadata.add(cost);
      // The metadata is served under the Derby URL read above, so a connection to that database
      // can find it.
      ExpressDataProvider.serve(url, metadata);

      // The data source points at the Db driver's URL, so every connection the connector opens for
      // "olapdb" passes through Db.connect.
      Files.writeString(home.resolve("datasource.xml"), "<registry>" +
         "<datasource name=\"olapdb\"><ds_jdbc url=\"" + URL + "\" driver=\"" +
         Db.class.getName() + "\" requireLogin=\"false\"/></datasource></registry>");
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      ReportEnv.setProperty("datasource.registry.file",
                            home.resolve("datasource.xml").toString());
      // Clearing both caches makes the next lookup read this registry file instead of state left
      // by an earlier test.
      DataSourceRegistry.clear();
      XFactory.clear();
      new OlapInitializer().init();

      OracleDomain domain = new OracleDomain();
      domain.setDataSource("olapdb");
      // The domain reads its cubes from the catalog tables created above; after this the cube can
      // be looked up by its display name.
      domain.refreshCubes(false);
      OracleCube cube = (OracleCube) domain.getCube("Sales");
      assertNotNull(cube);
      // The dimension and the measure are found by display names, not by their ids.
      assertNotNull(cube.getDimension("Geography"));
      assertNotNull(cube.getMeasure("Cost"));

      OracleOlapConnector connector = new OracleOlapConnector();
      connector.setDomain(domain);
      List members = new ArrayList();

      // The parent path uses the member id EAST, while the returned LevelValues carry display
      // names as descriptions.
      for(Enumeration e = connector.getLevelMembers("Sales", "Geography", "City",
                                                    new Object[] {"EAST"}, null, null);
          e.hasMoreElements();)
      {
         members.add(((LevelValue) e.nextElement()).getDescription());
      }

      assertEquals(List.of("Boston", "New York"), members);

      // the time dimension, not selected, takes its first member (2004)
      XCubeSelection sel = XCubeSelections.create("olapdb", "Sales");
      sel.addDimension("Geography");
      sel.addMeasure("Sales");
      ExpressionRef margin = new ExpressionRef(null, "Margin");
      // Worked for the Y2004 cells: East gives 100 - 70 * 2 / (1 + 1) = 100 - 70 = 30 and West
      // gives 80 - 50 * 2 / 2 = 30. Both rely on * and / binding tighter than -, and on the
      // parentheses making the divisor 2.
      margin.setExpression("field['Sales'] - field['Cost'] * 2 / (1 + 1)");
      sel.addCalculatedMeasure(margin);
      XTableNode table = (XTableNode) connector.execute(sel, new VariableTable(), null);
      List rows = new ArrayList();

      assertEquals("Geography", table.getName(0));
      // Columns are Geography, then Sales, then the calculated Margin.
      assertEquals("Margin", table.getName(2));

      while(table.next()) {
         // The dimension column holds a LevelValue, so its description gives the display name; the
         // measure columns are plain numbers.
         rows.add(((LevelValue) table.getObject(0)).getDescription() + " " +
                  table.getObject(1) + " " + table.getObject(2));
      }

      assertEquals(List.of("East 100.0 30.0", "West 80.0 30.0"), rows);

      // % is the remainder of its operands
      margin.setExpression("field['Sales'] % 3");
      // The selection still holds the same ExpressionRef, so the changed expression is used by
      // this execute. Worked: 100 % 3 = 1 for East and 80 % 3 = 2 for West.
      assertEquals(List.of("East 100.0 1.0", "West 80.0 2.0"), rows(connector, sel, 3));

      // a region without cities has none under it
      geo.addMember(ghier, region, "NORTH", "North", null);
      // A parent without children gives an empty enumeration, not an error.
      assertFalse(connector.getLevelMembers("Sales", "Geography", "City",
                                            new Object[] {"NORTH"}, null, null).hasMoreElements());

      // nor sales: its blank row is left out when blank rows are suppressed
      XCubeSelection sel2 = XCubeSelections.create("olapdb", "Sales");
      sel2.addDimension("Geography");
      sel2.addMeasure("Sales");
      // With suppression on, the North row, which has no Sales cell, is dropped, leaving East and
      // West.
      sel2.setSuppressBlankRows(true);
      assertEquals(List.of("East 100.0", "West 80.0"), rows(connector, sel2, 2));
   }

   /**
    * Column 0 is read as a LevelValue description and columns 1 to ncol - 1 are appended with
    * spaces; ncol must not exceed the table's column count.
    */
   private static List rows(OracleOlapConnector connector, XCubeSelection sel, int ncol)
      throws Exception
   {
      XTableNode table = (XTableNode) connector.execute(sel, new VariableTable(), null);
      List rows = new ArrayList();

      while(table.next()) {
         String row = ((LevelValue) table.getObject(0)).getDescription();

         for(int i = 1; i < ncol; i++) {
            row += " " + table.getObject(i);
         }

         rows.add(row);
      }

      return rows;
   }

   /**
    * Every connection opened with this URL reaches the same in-memory database for the life of the
    * JVM; create=true only makes the first one create it.
    */
   private static final String DERBY = "jdbc:derby:memory:oraolap;create=true";
   /**
    * This prefix is how Db recognises its own URLs; the registry entry uses it exactly.
    */
   private static final String URL = "jdbc:oraolaptest:";

   /**
    * The database of the test: a Derby database whose connections the
    * connector gets as the Oracle connections it takes.
    */
   public static class Db implements java.sql.Driver {
      static {
         try {
            // Registration runs once, when the class is initialised, so DriverManager can route
            // the data source's URL to this driver; a failure is rethrown unchecked and so fails
            // the class initialisation.
            DriverManager.registerDriver(new Db());
         }
         catch(Exception ex) {
            throw new RuntimeException(ex);
         }
      }

      public Connection connect(String url, Properties info) throws java.sql.SQLException {
         // Returning null for a URL that is not its own follows the JDBC driver contract, so
         // DriverManager moves on to the next driver.
         if(!acceptsURL(url)) {
            return null;
         }

         // Each call opens a new Derby connection to the shared in-memory database, so closing one
         // proxy does not affect the others.
         Connection conn = DriverManager.getConnection(DERBY);
         // The proxy only declares OracleConnection, so the connector's type checks and casts
         // succeed, while each call is forwarded by reflection to the Derby connection.
         return (Connection) Proxy.newProxyInstance(Db.class.getClassLoader(),
            new Class[] {OracleConnection.class}, (proxy, method, args) -> {
               try {
                  return method.invoke(conn, args);
               }
               catch(InvocationTargetException ex) {
                  // Unwrapping hands callers the SQLException or other exception Derby actually
                  // threw, not the reflection wrapper.
                  throw ex.getCause();
               }
            });
      }

      public boolean acceptsURL(String url) {
         // A prefix match, so anything after "jdbc:oraolaptest:" is accepted and ignored.
         return url.startsWith(URL);
      }

      public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
         return new DriverPropertyInfo[0];
      }

      public int getMajorVersion() {
         return 1;
      }

      public int getMinorVersion() {
         return 0;
      }

      public boolean jdbcCompliant() {
         return false;
      }

      public Logger getParentLogger() {
         return Logger.getGlobal();
      }
   }
}
