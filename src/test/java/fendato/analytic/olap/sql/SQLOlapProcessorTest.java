/*
 * Two tests of the SQL processor, each on its own in-memory Derby database and a registry that
 * defines the data source "shop" plus a data model whose logical model "Sales" has dimensions and
 * a summed measure answered by SQLOlapProcessor. Both follow the same order: create and fill the
 * tables, write the registry file, set the home and registry properties, clear the registry and
 * factory caches, initialise OLAP, then bind a session from the repository. The first test checks
 * level members, grouping by two dimensions, drilling by a path, and month names of a date
 * dimension under a shifted default time zone. The second empties the table after the first answer
 * and checks that asking again still returns the first rows.
 */
package fendato.analytic.olap.sql;

import fendato.analytic.olap.OlapInitializer;
import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.uql.VariableTable;
import fendato.uql.XCubeSelection;
import fendato.uql.XCubeSelections;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.XTableNode;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.util.LevelValue;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.ERMDateDimension;
import fendato.uql.erm.XLogicalModel;
import fendato.util.KeyRing;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A cube on the logical model of a data model over Derby (OLAP started as a
 * licence with OLAP starts it) answers through the engine: the members of a
 * dimension level, and a measure summed by a dimension and a date level.
 */
public class SQLOlapProcessorTest {
   @Test
   public void cubeOnDataModelAnswersSums(@TempDir Path home) throws Exception {
      // Derby's log is kept in the temporary home rather than the working directory.
      System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
      String url = "jdbc:derby:memory:olapsql;create=true";

      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         // REGION.ID matches SALES.REGION_ID, the relationship the data model joins on.
         stmt.execute("create table region(id int, name varchar(10))");
         stmt.execute("create table sales(region_id int, sdate date, amount double)");
         stmt.execute("insert into region values (1, 'East'), (2, 'West')");
         // Worked sums: East has 10 and 5.5 in 2004, so 15.5, and 7 in 2005; West has 20 in 2004
         // and 1 in 2005.
         stmt.execute("insert into sales values (1, '2004-03-01', 10), " +
            "(1, '2004-05-02', 5.5), (2, '2004-01-10', 20), (1, '2005-02-03', 7), " +
            "(2, '2005-06-07', 1)");
      }

      // Quarter is (month + 2) / 3 in integer arithmetic: month 1 gives 3 / 3 = 1, month 3 gives 5
      // / 3 = 1 and month 5 gives 7 / 3 = 2. Total sums SALES.AMOUNT through the Sale entity.
      Files.writeString(home.resolve("datasource.xml"), "<registry>" +
         "<datasource name=\"shop\"><ds_jdbc url=\"" + url + "\"" +
         " driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\" requireLogin=\"false\"/>" +
         "</datasource>" +
         "<dataModel datasource=\"shop\" processor=\"" + SQLOlapProcessor.class.getName() +
         "\"><partition name=\"p\">" +
         "<table name=\"REGION\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"/>" +
         "<table name=\"SALES\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"/>" +
         "<relationship dependentTable=\"SALES\" dependentColumn=\"REGION_ID\"" +
         " independentTable=\"REGION\" independentColumn=\"ID\" joinType=\"=\"/>" +
         "</partition><logicalModel name=\"Sales\" partition=\"p\">" +
         "<entity name=\"Region\"><attribute name=\"Name\" table=\"REGION\"" +
         " column=\"NAME\" dataType=\"string\"/></entity>" +
         "<entity name=\"Sale\"><attribute name=\"Date\" table=\"SALES\" column=\"SDATE\"" +
         " dataType=\"date\"/><attribute name=\"Amount\" table=\"SALES\"" +
         " column=\"AMOUNT\" dataType=\"double\"/></entity>" +
         "<Dimension name=\"Region\"><CubeMember name=\"Name\" type=\"string\">" +
         "<dataRef class=\"fendato.uql.erm.AttributeRef\" entity=\"Region\"" +
         " attribute=\"Name\"/></CubeMember></Dimension>" +
         "<Dimension name=\"Time\"><CubeMember name=\"Year\" type=\"integer\">" +
         "<dataRef class=\"fendato.uql.erm.ExpressionRef\" name=\"Year\">" +
         "<expression><![CDATA[year(field['Sale.Date'])]]></expression></dataRef>" +
         "</CubeMember><CubeMember name=\"Quarter\" type=\"integer\">" +
         "<dataRef class=\"fendato.uql.erm.ExpressionRef\" name=\"Quarter\"><expression>" +
         "<![CDATA[(month(field['Sale.Date']) + 2) / 3]]></expression></dataRef>" +
         "</CubeMember></Dimension>" +
         "<Measure name=\"Total\" type=\"double\" aggregate=\"Sum\">" +
         "<dataRef class=\"fendato.uql.erm.AttributeRef\" entity=\"Sale\"" +
         " attribute=\"Amount\"/></Measure>" +
         "</logicalModel></dataModel></registry>");

      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      ReportEnv.setProperty("datasource.registry.file",
                            home.resolve("datasource.xml").toString());
      // Clearing both caches makes the next lookups read this registry file and not state from an
      // earlier test.
      DataSourceRegistry.clear();
      XFactory.clear();
      new OlapInitializer().init();

      XRepository rep = XFactory.getRepository();
      // The session object returned here is passed to every later repository call.
      Object session = rep.bind("admin");
      List members = new ArrayList();

      // The lookup names the data source, the session, the logical model "Sales", the dimension
      // "Region" and its level "Name"; the null arguments leave it unrestricted.
      for(Enumeration e = rep.getLevelMembers("shop", session, null, null, "Sales",
                                              "Region", "Name", null);
          e.hasMoreElements();)
      {
         members.add(((LevelValue) e.nextElement()).getDescription());
      }

      assertEquals(List.of("East", "West"), members);

      // With no path set, the Time dimension groups by its first level, Year.
      XCubeSelection sel = XCubeSelections.create("shop", "Sales");
      sel.addDimension("Region");
      sel.addDimension("Time");
      sel.addMeasure("Total");
      XTableNode table = (XTableNode) rep.execute(session, sel, new VariableTable(), null);
      List rows = new ArrayList();

      assertEquals("Region", table.getName(0));
      // Columns are Region, then the Time level, then Total.
      assertEquals("Total", table.getName(2));

      while(table.next()) {
         // The Total is converted through Number so the text matches whatever numeric type the
         // engine returns.
         rows.add(table.getObject(0) + " " + table.getObject(1) + " " +
                  ((Number) table.getObject(2)).doubleValue());
      }

      // Rows come out ordered by region, then by year.
      assertEquals(List.of("East 2004 15.5", "East 2005 7.0", "West 2004 20.0",
                           "West 2005 1.0"), rows);

      // a member of a level on the path: the next level grouped, under the member
      sel = XCubeSelections.create("shop", "Sales");
      sel.addDimension("Region");
      sel.addDimension("Time");
      sel.addMeasure("Total");
      // The path fixes Year to 2004 and the rows group by Quarter: East's month-3 sale of 10 falls
      // in quarter 1, its month-5 sale of 5.5 in quarter 2, and West's month-1 sale of 20 in
      // quarter 1.
      sel.getPath("Time").addElement("Year", Integer.valueOf(2004));
      table = (XTableNode) rep.execute(session, sel, new VariableTable(), null);
      rows.clear();

      while(table.next()) {
         rows.add(table.getObject(0) + " " + table.getObject(1) + " " +
                  ((Number) table.getObject(2)).doubleValue());
      }

      assertEquals(List.of("East 1 10.0", "East 2 5.5", "West 1 20.0"), rows);

      // the months of a date dimension are named right on a day that February lacks: the time
      // zone moves today to such a day (within 24 days, so not from late February to early March)
      XLogicalModel lmodel = DataSourceRegistry.getRegistry().getDataModel("shop")
         .getLogicalModel("Sales");
      // The dimensions are copied to a list, a date dimension on Sale.Date is appended and the
      // list is set back; the lookups below address it as "Date".
      ArrayList dims = Collections.list(lmodel.getDimensions());
      dims.add(new ERMDateDimension(new AttributeRef("Sale", "Date"),
                                    DataSourceRegistry.getRegistry().getDataSource("shop")));
      lmodel.setDimensions(dims);
      // Today is taken in UTC, so the day search does not depend on the JVM's default zone, which
      // is changed below.
      LocalDate today = LocalDate.now(ZoneOffset.UTC);
      LocalDate day = today.minusDays(24);

      // The search stops at the first day numbered at least 29 (or at least 30 in a leap year), or
      // at today + 24 days. Example: if today is the 10th and the previous month has 31 days, the
      // search starts on that month's 17th and stops on its 29th, 12 days back.
      while(day.getDayOfMonth() < (day.isLeapYear() ? 30 : 29) &&
            day.isBefore(today.plusDays(24)))
      {
         day = day.plusDays(1);
      }

      TimeZone zone = TimeZone.getDefault();
      // The offset is the day gap in milliseconds: -12 days gives -12 * 86400000. A gap of at most
      // 24 days is at most 2,073,600,000, which fits in an int, so the int multiplication cannot
      // overflow.
      TimeZone.setDefault(new SimpleTimeZone((int) (day.toEpochDay() - today.toEpochDay()) *
                                             86400000, "late"));
      members.clear();

      // The finally block restores the original default zone even when a call or assertion fails,
      // so later tests see the normal zone.
      try {
         // Month members come back with month names as descriptions, one for each month that has
         // sales.
         for(Enumeration e = rep.getLevelMembers("shop", session, null, null, "Sales", "Date",
                                                 "Month", null); e.hasMoreElements();)
         {
            members.add(((LevelValue) e.nextElement()).getDescription());
         }

         sel = XCubeSelections.create("shop", "Sales");
         sel.addDimension("Date");
         sel.addMeasure("Total");
         // Year 2005, quarter 1 holds a single sale, in month 2, so the first row's month is
         // February.
         sel.getPath("Date").addElement("Year", Integer.valueOf(2005));
         sel.getPath("Date").addElement("Quarter", Integer.valueOf(1));
         table = (XTableNode) rep.execute(session, sel, new VariableTable(), null);
         assertTrue(table.next());
         assertEquals("February", table.getObject(0));
      }
      finally {
         TimeZone.setDefault(zone);
      }

      // A set is compared so that the order of the months does not matter; the sales fall in
      // months 1, 2, 3, 5 and 6, so April is absent.
      assertEquals(Set.of("January", "February", "March", "May", "June"), new HashSet(members));
   }

   /**
    * A cube answer with a measure is kept in the cube cache, so the same
    * selection asked again within the cache age gets the kept rows.
    */
   @Test
   public void cubeAnswerWithMeasureIsCached(@TempDir Path home) throws Exception {
      System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
      String url = "jdbc:derby:memory:olapcache;create=true";

      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         stmt.execute("create table sales(region varchar(10), amount double)");
         // Worked sums: East has 10 + 5 = 15 and West has 20.
         stmt.execute("insert into sales values ('East', 10), ('West', 20), ('East', 5)");
      }

      Files.writeString(home.resolve("datasource.xml"), "<registry>" +
         "<datasource name=\"shop\"><ds_jdbc url=\"" + url + "\"" +
         " driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\" requireLogin=\"false\"/>" +
         "</datasource>" +
         "<dataModel datasource=\"shop\" processor=\"" + SQLOlapProcessor.class.getName() +
         "\"><partition name=\"p\">" +
         "<table name=\"SALES\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"/>" +
         "</partition><logicalModel name=\"Sales\" partition=\"p\">" +
         "<entity name=\"Sale\"><attribute name=\"Region\" table=\"SALES\"" +
         " column=\"REGION\" dataType=\"string\"/><attribute name=\"Amount\"" +
         " table=\"SALES\" column=\"AMOUNT\" dataType=\"double\"/></entity>" +
         "<Dimension name=\"Region\"><CubeMember name=\"Name\" type=\"string\">" +
         "<dataRef class=\"fendato.uql.erm.AttributeRef\" entity=\"Sale\"" +
         " attribute=\"Region\"/></CubeMember></Dimension>" +
         "<Measure name=\"Total\" type=\"double\" aggregate=\"Sum\">" +
         "<dataRef class=\"fendato.uql.erm.AttributeRef\" entity=\"Sale\"" +
         " attribute=\"Amount\"/></Measure>" +
         "</logicalModel></dataModel></registry>");

      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      ReportEnv.setProperty("datasource.registry.file",
                            home.resolve("datasource.xml").toString());
      DataSourceRegistry.clear();
      XFactory.clear();
      new OlapInitializer().init();

      XRepository rep = XFactory.getRepository();
      Object session = rep.bind("admin");
      // Rows from both passes go into this one list, so the assertion compares the first answer
      // with the repeated one.
      List rows = new ArrayList();

      // Each pass builds a fresh but identical selection, so the second pass can only return rows
      // if the answer is matched from the cube cache.
      for(int k = 0; k < 2; k++) {
         XCubeSelection sel = XCubeSelections.create("shop", "Sales");
         sel.addDimension("Region");
         sel.addMeasure("Total");
         XTableNode table = (XTableNode) rep.execute(session, sel, new VariableTable(), null);

         while(table.next()) {
            rows.add(table.getObject(0) + " " + ((Number) table.getObject(1)).doubleValue());
         }

         // the rows change after the first answer
         try(Connection conn = DriverManager.getConnection(url);
             Statement stmt = conn.createStatement())
         {
            // The table is emptied after each pass; if the second pass went to the database it
            // would return no rows.
            stmt.execute("delete from sales");
         }
      }

      // Both passes give East 15 and West 20, so the second answer came from the cache and not
      // from the emptied table.
      assertEquals(List.of("East 15.0", "West 20.0", "East 15.0", "West 20.0"), rows);
   }
}
