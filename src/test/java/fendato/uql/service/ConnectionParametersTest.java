/*
 * Writes three Derby data sources and one query, then checks the login parameters the repository
 * asks for, a connection made with them, and a failing test of a data source that can't be
 * reached. sales requires a login and keeps no user, kept requires one but has user app, and gone
 * points at an in-memory database without create=true.
 */
package fendato.uql.service;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.XTableNode;
import fendato.uql.schema.UserVariable;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A JDBC data source that requires a login and keeps none asks for a user
 * and a password; the login given connects the session, and a data source
 * that can't be reached fails its test.
 */
public class ConnectionParametersTest {
   @TempDir
   Path dir;

   @Test
   void loginOfADataSourceIsAskedForAndConnects() throws Exception {
      System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
      String driver = "org.apache.derby.iapi.jdbc.AutoloadedDriver";
      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"sales\"><ds_jdbc url=\"jdbc:derby:memory:login;" +
         "create=true\" driver=\"" + driver + "\" requireLogin=\"true\"/></datasource>" +
         "<datasource name=\"kept\"><ds_jdbc url=\"jdbc:derby:memory:kept;create=true\"" +
         " driver=\"" + driver + "\" requireLogin=\"true\" user=\"app\"/></datasource>" +
         "<datasource name=\"gone\"><ds_jdbc url=\"jdbc:derby:memory:gone\" driver=\"" +
         driver + "\" requireLogin=\"false\"/></datasource></registry>");
      Files.writeString(dir.resolve("query.xml"),
         "<registry><query name=\"one\" datasource=\"sales\"><query_jdbc><sql><![CDATA[" +
         "values 1]]></sql></query_jdbc></query></registry>");
      ReportEnv.setProperty("datasource.registry.file",
         dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      XRepository rep = XFactory.getRepository();
      Object session = rep.bind("u");
      // A name that starts with : names a data source; without it, as with one below, it names a
      // query, whose data source sales gives the same two parameters.
      UserVariable[] params = rep.getConnectionParameters(session, ":sales");

      assertEquals(2, params.length);
      // Parameter names end with the data source name, so several data sources get parameters of
      // their own.
      assertEquals("_Db_User_sales", params[0].getName());
      assertEquals("_Db_Password_sales", params[1].getName());
      assertTrue(params[1].isHidden());
      assertEquals(2, rep.getConnectionParameters(session, "one").length);
      // kept has a user set, so nothing is asked for.
      assertEquals(0, rep.getConnectionParameters(session, ":kept").length);

      VariableTable vars = new VariableTable();
      vars.put("_Db_User_sales", "ann");
      vars.put("_Db_Password_sales", "pw");
      // The values are stored under the parameter names above, and the same table serves the test,
      // the connect and the query.
      rep.testDataSource(session, rep.getDataSource("sales"), vars);
      rep.connect(session, ":sales", vars);
      // values 1 is Derby's statement for a single row that holds 1.
      XTableNode table = (XTableNode) rep.execute(session, "one", vars);
      assertTrue(table.next());
      assertEquals(1, ((Number) table.getObject(0)).intValue());

      assertThrows(Exception.class,
         () -> rep.testDataSource(session, rep.getDataSource("gone"), new VariableTable()));
      rep.close(session);
   }
}
