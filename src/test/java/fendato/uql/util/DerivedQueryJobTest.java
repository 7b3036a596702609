/*
 * Creates an in-memory Derby table of two items and registers a JDBC data source for it. It adds a
 * query listing the items and a derived query that selects that query's NAME column as item. It
 * runs the derived query through the repository. Then it writes both queries back to the registry,
 * clears the query registry, and runs the derived query again expecting the same column and first
 * row.
 */
package fendato.uql.util;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.XTableNode;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A derived query selects columns of the result of its base query, run on
 * the handler of the base query's data source.
 */
public class DerivedQueryJobTest {
   @TempDir
   Path dir;

   @Test
   void derivedQuerySelectsFromTheBaseQuery() throws Exception {
      // Sends Derby's log into the temporary directory instead of the working directory.
      System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
      // create=true makes Derby build the memory database on first connect; the same url goes into
      // the data source below.
      String url = "jdbc:derby:memory:uqlderived;create=true";

      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         stmt.execute("create table items(id int, name varchar(10))");
         stmt.execute("insert into items values (1, 'pen'), (2, 'ink')");
      }

      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"db\"><ds_jdbc url=\"" + url + "\" driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\"/>" +
         "</datasource></registry>");
      // The derived query names no data source; it refers to items through base and selects NAME
      // in upper case, the form Derby gives unquoted column names.
      Files.writeString(dir.resolve("query.xml"),
         "<registry><query name=\"items\" datasource=\"db\"><query_jdbc><sql>" +
         "select id, name from items order by id</sql></query_jdbc></query>" +
         "<query name=\"names\"><query_derived base=\"items\">" +
         "<select><![CDATA[NAME as item]]></select></query_derived></query></registry>");
      ReportEnv.setProperty("datasource.registry.file",
         dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      XRepository rep = XFactory.getRepository();
      XTableNode table = (XTableNode) rep.execute(rep.bind("u"), "names",
                                                  new VariableTable());

      // One column remains: id of the base query is dropped and NAME is renamed item, so pen and
      // ink come back in id order.
      assertEquals(1, table.getColCount());
      assertEquals("item", table.getName(0));
      assertTrue(table.next());
      assertEquals("pen", table.getObject(0));
      assertTrue(table.next());
      assertEquals("ink", table.getObject(0));
      assertFalse(table.next());

      // both queries written back to the registry run the same
      rep.updateQuery(rep.getQuery("items"), "items");
      rep.updateQuery(rep.getQuery("names"), "names");
      // Only the query registry is cleared, since only queries were written back; the data source
      // stays as loaded.
      QueryRegistry.clear();
      table = (XTableNode) rep.execute(rep.bind("u"), "names", new VariableTable());
      assertEquals("item", table.getName(0));
      assertTrue(table.next());
      assertEquals("pen", table.getObject(0));
   }
}
