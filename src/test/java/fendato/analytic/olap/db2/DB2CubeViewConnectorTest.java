/*
 * Builds an in-memory Derby database with a DB2INFO.MD_MESSAGE Java procedure, registers it as the
 * data source "cv", and checks that a DB2CubeViewConnector bound to a DB2Domain on that source
 * lists the one cube named in the procedure's reply. The procedure answers any request with a
 * fixed cube description through its in/out parameter. The setup has to run in order: database and
 * procedure first, then the registry file, the environment properties and the cache clearing, and
 * only then the domain and connector.
 */
package fendato.analytic.olap.db2;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.uql.XFactory;
import fendato.uql.service.DataSourceRegistry;
import fendato.util.KeyRing;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A DB2 Cube Views domain lists its cubes from the describe response of the
 * DB2INFO.MD_MESSAGE procedure (a Java procedure of Derby here), which
 * gives the response XML in its in/out parameter and no result set.
 */
public class DB2CubeViewConnectorTest {
   @Test
   public void getCubesReadsResponseOfProcedure(@TempDir Path home) throws Exception {
      // Derby's log goes into the temporary home, so no log file is left in the working directory.
      System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
      String url = "jdbc:derby:memory:db2cubeview;create=true";

      // The in-memory database created here (create=true) lives as long as the JVM, so the
      // connector's later connection to the same URL sees the schema and procedure after this
      // connection closes.
      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         stmt.execute("create schema db2info");
         // The external name points at this class's mdMessage; with parameter style java, the
         // inout and out parameters reach the method as one-element String arrays.
         stmt.execute("create procedure db2info.md_message(in req varchar(32000), " +
            "inout resp varchar(32000), out err varchar(32000)) parameter style java " +
            "language java no sql external name '" + getClass().getName() + ".mdMessage'");
      }

      Files.writeString(home.resolve("datasource.xml"), "<registry>" +
         "<datasource name=\"cv\"><ds_jdbc url=\"" + url + "\"" +
         " driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\" requireLogin=\"false\"/>" +
         "</datasource></registry>");
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // The registry file has to be named before the caches are cleared, so the next lookup reads
      // "cv" from it.
      ReportEnv.setProperty("datasource.registry.file",
                            home.resolve("datasource.xml").toString());
      // Clearing both caches drops any registry or factory state a previous test left behind in
      // this JVM.
      DataSourceRegistry.clear();
      XFactory.clear();

      DB2Domain domain = new DB2Domain();
      domain.setDataSource("cv");
      DB2CubeViewConnector connector = new DB2CubeViewConnector();
      connector.setDomain(domain);
      ArrayList cubes = connector.getCubes();

      assertEquals(1, cubes.size());
      // The non-ASCII name shows the reply text is carried through to the cube name unchanged.
      assertEquals("Umsätze", ((DB2Cube) cubes.get(0)).getName());
   }

   /**
    * The procedure: answers a describe request with one cube.
    */
   public static void mdMessage(String req, String[] resp, String[] err) {
      // Writing element 0 is how a parameter-style-java procedure hands back an inout value; the
      // request text is ignored, so every call gets this one cube.
      resp[0] = "<response><cube name=\"Umsätze\"/></response>";
      err[0] = "";
   }
}
