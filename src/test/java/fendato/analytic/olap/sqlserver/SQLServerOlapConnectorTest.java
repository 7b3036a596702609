/*
 * Runs the connector's data source discovery against an HTTP server on the loopback address. The
 * server records each request body and answers with a fixed SOAP Discover response of one row. The
 * test checks two things: that the connector asked for DISCOVER_DATASOURCES, and that it maps the
 * row's DataSourceName to its DataSourceInfo.
 */
package fendato.analytic.olap.sqlserver;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The XML for Analysis connector discovers the data sources of a server
 * (a loopback server that answers like one).
 */
public class SQLServerOlapConnectorTest {
   @Test
   public void discoversDataSources() throws Exception {
      // Filled by the handler on the server's thread and read after the call returns, so it holds
      // the body the connector posted.
      StringBuilder request = new StringBuilder();
      // Port 0 lets the system pick a free port, read back for the URL below; a backlog of 0 takes
      // the system default.
      HttpServer server = HttpServer.create(
         new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/xmla", exchange -> {
         InputStream in = exchange.getRequestBody();
         ByteArrayOutputStream buf = new ByteArrayOutputStream();
         in.transferTo(buf);
         request.append(buf.toString("UTF-8"));
         byte[] data = RESPONSE.getBytes("UTF-8");
         exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
         // Giving the exact byte length sends the body with a fixed Content-Length rather than
         // chunked.
         exchange.sendResponseHeaders(200, data.length);

         try(OutputStream out = exchange.getResponseBody()) {
            out.write(data);
         }
      });
      server.start();

      try {
         SQLServerDomain domain = new SQLServerDomain();
         domain.setURL("http://127.0.0.1:" + server.getAddress().getPort() + "/xmla");
         SQLServerOlapConnector connector = new SQLServerOlapConnector();
         connector.setDomain(domain);

         Map sources = connector.getDataSources();

         assertEquals("Provider=MSOLAP;Data Source=local", sources.get("Local Analysis Server"));
         assertEquals(1, sources.size());
         // The name sits inside a SOAP envelope, so it can never be at index 0; a result above 0
         // means it was found.
         assertTrue(request.indexOf("DISCOVER_DATASOURCES") > 0, request.toString());
      }
      finally {
         // Stopping in finally frees the port even when an assertion fails.
         server.stop(0);
      }
   }

   /**
    * A rowset answer with an empty schema element and one row, so the map must end up with exactly
    * one entry.
    */
   private static final String RESPONSE =
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
      "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
      "<DiscoverResponse xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><return>" +
      "<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\">" +
      "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"/>" +
      "<row><DataSourceName>Local Analysis Server</DataSourceName>" +
      "<DataSourceInfo>Provider=MSOLAP;Data Source=local</DataSourceInfo></row>" +
      "</root></return></DiscoverResponse></soap:Body></soap:Envelope>";
}
