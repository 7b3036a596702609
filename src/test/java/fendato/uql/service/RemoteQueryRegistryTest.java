/*
 * Starts a loopback HTTP server that answers the team protocol, points the design-time settings at
 * it, and checks that the query registry reads its queries from a refresh reply and sends them
 * back on save. Request and reply bodies are gzip-compressed, and the data source registry stays a
 * local file so the query's data source can be found. AfterEach clears the registry and restores
 * the design-time and team settings that BeforeEach changed.
 */
package fendato.uql.service;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import fendato.report.ReportEnv;
import fendato.util.gui.DesignEnv;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * At design time with shared resources, the query registry is the team
 * server's: it is read with the "query" handler's refresh and written back
 * with its save, over the team protocol, here to a team endpoint on loopback.
 */
class RemoteQueryRegistryTest {
   @TempDir
   Path dir;

   @BeforeEach
   void startServer() throws Exception {
      // Port 0 lets the system pick a free port, which getAddress reads back when the URL is
      // built.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/sree/team", exchange -> {
         // The operation header chooses the reply: save stores the sent body, and any other
         // operation gets the refresh reply.
         String op = exchange.getRequestHeaders().getFirst("Team_operation");
         String body = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(),
                                  StandardCharsets.UTF_8);
         String reply;

         if("save".equals(op)) {
            saved = body;
            reply = "<save ts=\"6\"/>";
         }
         else {
            reply = "<refresh ts=\"5\"><registry><query name=\"orders\" datasource=\"db\">" +
               "<query_jdbc><sql><![CDATA[select * from orders]]></sql></query_jdbc>" +
               "</query></registry></refresh>";
         }

         exchange.getResponseHeaders().set("Team_status", "4");
         // A length of 0 sends the body without a fixed length, since its gzip size is not known
         // in advance.
         exchange.sendResponseHeaders(200, 0);

         // Closing the gzip stream writes its trailer and ends the response.
         try(OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
            out.write(reply.getBytes(StandardCharsets.UTF_8));
         }
      });
      server.start();

      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"db\"><ds_jdbc url=\"jdbc:derby:memory:teamq;create=true\"" +
         " driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\"/></datasource></registry>");
      // the designer's settings first: their first use sets up ReportEnv from them
      DesignEnv.setProperty("team.remote.url",
         "http://127.0.0.1:" + server.getAddress().getPort() + "/sree/team");
      ReportEnv.setProperty("datasource.registry.file", dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("team.resource.local", "false");
      ReportEnv.setDesignTime(true);
      DataSourceRegistry.clear();
      QueryRegistry.clear();
   }

   @AfterEach
   void stopServer() {
      QueryRegistry.clear();
      ReportEnv.setDesignTime(false);
      ReportEnv.setProperty("team.resource.local", "true");
      server.stop(0);
   }

   @Test
   void queriesComeFromAndGoBackToTheTeamServer() throws Exception {
      QueryRegistry registry = QueryRegistry.getRegistry();

      assertTrue(registry instanceof RemoteQueryRegistry);
      assertEquals(Arrays.asList("orders"), Arrays.asList(registry.getQueryNames()));
      // The query names data source db, which is found in the local datasource.xml.
      assertEquals("db", registry.getQuery("orders").getDataSource().getName());

      registry.save();
      assertNotNull(saved);
      assertTrue(saved.contains("name=\"orders\""), saved);
   }

   private HttpServer server;
   /**
    * Volatile because the server's handler thread writes it and the test thread reads it.
    */
   private volatile String saved;
}
