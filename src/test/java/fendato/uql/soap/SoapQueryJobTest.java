/*
 * Runs a SOAP query end to end against an HTTP server on a free loopback port. The server records
 * each request body and answers with a fixed envelope of two cities, or with status 500 when fault
 * is set. Each run writes a data source naming CityServiceStub and its getCities method, plus a
 * query using it. It then points the environment at those registry files, clears the registries
 * and factory, and executes the query through the repository. One test reads the beans under
 * _return_; the other expects a failing call to throw.
 */
package fendato.uql.soap;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import fendato.report.ReportEnv;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XRepository;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A SOAP data source calls a request of its client stub, which talks to a
 * SOAP endpoint on loopback; the returned beans become the query's result.
 */
public class SoapQueryJobTest {
   @TempDir
   Path dir;

   @BeforeEach
   void startEndpoint() throws Exception {
      // Port 0 lets the system pick a free port; the port actually bound is read back after start
      // to build the stub's url.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/cities", exchange -> {
         String body = new String(exchange.getRequestBody().readAllBytes(),
                                  StandardCharsets.UTF_8);
         // Bodies are kept so the first test can check that a getCities request really reached the
         // server.
         requests.add(body);

         if(fault) {
            // A length of -1 sends the 500 status with no body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
         }

         byte[] reply = ("<soapenv:Envelope xmlns:soapenv=" +
            "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" +
            "<c:getCitiesResponse xmlns:c=\"http://cities.test\">" +
            "<city><name>Oslo</name><population>700000</population></city>" +
            "<city><name>Bergen</name><population>290000</population></city>" +
            "</c:getCitiesResponse></soapenv:Body></soapenv:Envelope>")
            .getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
         // The content length is the byte count of the UTF-8 reply, not its character count.
         exchange.sendResponseHeaders(200, reply.length);

         try(OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
         }
      });
      server.start();
      // Set here, before any query runs, because the stub reads url in its constructor and execute
      // embeds it in the data source file.
      CityServiceStub.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cities";
   }

   @AfterEach
   void stopEndpoint() {
      server.stop(0);
   }

   @Test
   void requestOfTheStubGivesTheCitiesOfTheEndpoint() throws Exception {
      XNode root = execute();
      // The returned City beans appear as children of a node named _return_, one per city, in
      // reply order: Oslo, then Bergen.
      XNode ret = root.getChild("_return_");

      assertNotNull(ret, root.toString());
      assertEquals(2, ret.getChildCount());
      assertEquals("Oslo", ret.getChild(0).getChild("Name").getValue());
      // Population is read as a Number, so the check holds whichever numeric class carries 290000.
      assertEquals(290000, ((Number) ret.getChild(1).getChild("Population").getValue())
         .intValue());
      assertTrue(requests.stream().anyMatch(r -> r.contains("getCities")), "" + requests);
   }

   @Test
   void failedCallFailsTheQuery() {
      // Set before execute, so the handler answers the very first request with status 500.
      fault = true;
      assertThrows(Exception.class, this::execute);
   }

   private XNode execute() throws Exception {
      // The files are written inside execute, after startEndpoint has run, so the url they carry
      // holds the live port.
      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"cities\"><ds_soap url=\"" + CityServiceStub.url +
         "\" serverclass=\"" + CityServiceStub.class.getName() +
         "\"><method name=\"getCities\"/></ds_soap></datasource></registry>");
      Files.writeString(dir.resolve("query.xml"),
         "<registry><query name=\"cities\" datasource=\"cities\"><query_soap>" +
         "<method>getCities</method></query_soap></query></registry>");
      ReportEnv.setProperty("datasource.registry.file",
         dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      XRepository rep = XFactory.getRepository();
      return rep.execute(rep.bind("u"), "cities", new VariableTable());
   }

   private HttpServer server;
   private boolean fault;
   private final List<String> requests = new ArrayList<>();
}
