/*
 * Bursts a one-table report over an in-memory Derby database and checks which rows each user gets
 * back. The helper `ordersReport` sets up the report: it creates the orders and users tables,
 * writes data source and query registry files that point at them, and binds `Table1` to the orders
 * query with burst info keyed on `STATE`. The tests pass that report, or a copy written and read
 * back through `Builder`, to `BurstManager.create`, then open the burst file once per principal.
 * The `states` helper turns each opened report into a string for comparison. Each test uses its
 * own database name, since an in-memory database lasts as long as the JVM and a second `create
 * table` would fail.
 */
package fendato.sree.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.TableLens;
import fendato.report.internal.BurstInfo;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TableGroupable;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.io.Builder;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.XFactory;
import fendato.uql.XPrincipal;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A report bound to a query is split into a burst file by the state of its
 * rows; each user then sees only the states the user query gives the user.
 */
class BurstManagerTest {
   /**
    * A fresh directory for each test holds the Derby log, both registry files and the burst files.
    */
   @TempDir
   Path dir;

   @Test
   void burstFileGivesEachUserTheirPartitions() throws Exception {
      StyleSheet report = ordersReport("burst");
      File srb = dir.resolve("orders.srb").toFile();
      BurstManager manager = BurstManager.getBurstManager();
      manager.create(srb, report, null);

      // Ann maps only to NJ, and orders has two NJ rows (amounts 1 and 3), so two NJ values come
      // back.
      assertEquals("NJ NJ ", states(manager.open(srb, new XPrincipal("ann"))));
      String bob = states(manager.open(srb, new XPrincipal("bob")));
      // Bob maps to NY and CA, with one order row each; either order of the two partitions is
      // accepted.
      assertTrue(bob.equals("NY CA ") || bob.equals("CA NY "), bob);
      // Carl has no row in the users table, so the open gives no report.
      assertNull(manager.open(srb, new XPrincipal("carl")));
   }

   /**
    * A report of a table bound to the orders query of a data base, burst by
    * the state of its rows for the users of the users query.
    */
   private StyleSheet ordersReport(String db) throws Exception {
      // Sends Derby's error log into the temp directory instead of the working directory.
      System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
      // The create=true attribute makes the named in-memory database on first connect.
      String url = "jdbc:derby:memory:" + db + ";create=true";

      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         stmt.execute("create table orders(state varchar(2), amount int)");
         stmt.execute("insert into orders values ('NJ', 1), ('NY', 2), ('NJ', 3), ('CA', 4)");
         stmt.execute("create table users(uname varchar(10), state varchar(2))");
         stmt.execute("insert into users values ('ann', 'NJ'), ('bob', 'NY'), ('bob', 'CA')");
      }

      // The registry files name the same URL, so the report's queries read the tables filled
      // above.
      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"shop\"><ds_jdbc url=\"" + url +
         "\" driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\"" +
         " requireLogin=\"false\"/></datasource></registry>");
      Files.writeString(dir.resolve("query.xml"),
         "<registry><query name=\"orders\" datasource=\"shop\"><query_jdbc><sql>" +
         "<![CDATA[select state, amount from orders]]></sql></query_jdbc></query>" +
         "<query name=\"users\" datasource=\"shop\"><query_jdbc><sql>" +
         "<![CDATA[select uname, state from users]]></sql></query_jdbc></query></registry>");
      ReportEnv.setProperty("datasource.registry.file", dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      // Cleared after the registry file properties change, because each test writes its own files.
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      StyleSheet report = new StyleSheet();
      report.addTable(new DefaultTableLens(1, 2));
      TableElementDef table = (TableElementDef) report.getElement("Table1");
      BindingAttr battr = new BindingAttr();
      battr.setSourceAttr(new SourceAttr(SourceAttr.NORMAL, null, "orders"));
      table.setBindingAttr(battr);

      // The same Field object is both the partition column and the key that maps it to the users
      // query's STATE column.
      Field state = new Field("STATE");
      BurstInfo info = new BurstInfo();
      info.setElementID("Table1");
      info.setPartitionColumns(new Field[] {state});
      info.setUserQuery(new SourceAttr(SourceAttr.NORMAL, null, "users"));
      info.setUserColumn(new Field("UNAME"));
      info.setUserDataColumn(state, new Field("STATE"));
      report.setBurstInfo(info);
      return report;
   }

   /**
    * A template saved and read back keeps its report properties and its
    * table's binding, and is burst as the report it was saved from.
    */
   @Test
   void savedTemplateKeepsItsPropertiesAndBinding() throws Exception {
      StyleSheet report = ordersReport("template");
      // Two arbitrary properties that the read-back template must keep.
      report.setProperty("date.format", "yyyy-MM-dd");
      report.setProperty("report.owner", "sales team");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Builder.getBuilder(1, out).write(report);
      ReportSheet read = Builder.getBuilder(1, new ByteArrayInputStream(out.toByteArray()))
         .read(".");

      assertEquals("yyyy-MM-dd", read.getProperty("date.format"));
      assertEquals("sales team", read.getProperty("report.owner"));
      assertEquals("orders", ((TableElementDef) read.getElement("Table1")).getBindingAttr()
         .getSourceAttr().getSource());

      File srb = dir.resolve("read.srb").toFile();
      BurstManager.getBurstManager().create(srb, read, null);
      assertEquals("NJ NJ ", states(BurstManager.getBurstManager().open(
         srb, new XPrincipal("ann"))));
   }

   /**
    * Joins column 0 of each row of the table's base lens, each value followed by a space; row 0 is
    * skipped, so only data rows reach the string.
    */
   private static String states(ReportSheet report) {
      TableLens table = ((TableGroupable) report.getElement("Table1")).getBaseTable();
      StringBuilder buf = new StringBuilder();

      // moreRows is checked before each read, so the loop ends at the last available row.
      for(int r = 1; table.moreRows(r); r++) {
         buf.append(table.getObject(r, 0)).append(' ');
      }

      return buf.toString();
   }
}
