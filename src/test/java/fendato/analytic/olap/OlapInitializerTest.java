package fendato.analytic.olap;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.web.WebExtManager;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.uql.util.Config;
import fendato.util.KeyRing;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The OLAP initializer (run by a licence with OLAP) registers the OLAP web
 * extension and the connectors of the database servers with an OLAP service.
 */
public class OlapInitializerTest {
   @Test
   public void registersConnectors(@TempDir Path home) throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      new OlapInitializer().init();

      assertEquals("fendato.analytic.olap.sqlserver.SQLServerOlapConnector",
                   Config.getOlapProcessor(JDBCDataSource.JDBC_SQLSERVER));
      assertEquals("fendato.analytic.olap.sql.SQLOlapProcessor",
                   Config.getOlapProcessor(JDBCDataSource.JDBC_MYSQL));
      assertTrue(WebExtManager.getWebExtManager().isRegistered("Olap"));
   }
}
