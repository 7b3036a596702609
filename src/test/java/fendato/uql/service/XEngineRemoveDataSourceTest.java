/*
 * Writes two JDBC data sources and one query that uses "used" into registry files in a temporary
 * directory, then points the environment at those files. It then checks removal through the
 * engine. A removal that is not forced leaves the used source in place and returns false. The
 * unused source goes. A forced call then removes the used one too.
 */
package fendato.uql.service;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.uql.XFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console removes a data source through the engine: one a query uses
 * stays unless the removal is forced.
 */
public class XEngineRemoveDataSourceTest {
   @TempDir
   Path dir;

   @Test
   void usedDataSourceStaysUnlessForced() throws Exception {
      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"used\"><ds_jdbc url=\"jdbc:derby:memory:x\"/></datasource>" +
         "<datasource name=\"free\"><ds_jdbc url=\"jdbc:derby:memory:y\"/></datasource></registry>");
      Files.writeString(dir.resolve("query.xml"),
         "<registry><query name=\"q\" datasource=\"used\"><query_jdbc>" +
         "<sql><![CDATA[select 1 from sysibm.sysdummy1]]></sql></query_jdbc></query></registry>");
      // Both properties are set before the clears below, so the registries and the engine created
      // afterwards start from this test's files.
      ReportEnv.setProperty("datasource.registry.file", dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();
      XEngine engine = new XEngine();

      // The order matters: "used" must survive this call so that the forced call at the end still
      // has something to remove.
      assertFalse(engine.removeDataSource("used", false));
      assertNotNull(engine.getDataSource("used"));
      assertTrue(engine.removeDataSource("free", false));
      assertNull(engine.getDataSource("free"));
      assertTrue(engine.removeDataSource("used", true));
      assertNull(engine.getDataSource("used"));
   }
}
