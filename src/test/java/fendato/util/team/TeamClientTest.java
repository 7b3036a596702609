/*
 * Starts a fresh loopback HTTP server for each test and points the client at it, so every test
 * sees exactly what the client sent. The handler stores the last request's headers and unzipped
 * body in fields that the test thread reads once the client call returns. It replies with a
 * gzipped "got " plus the trimmed body. When the operation header is "fail", the reply carries
 * status 2 and an encoded error; any other operation gets status 4.
 */
package fendato.util.team;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import fendato.util.Tool;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The team client against a team endpoint on loopback: the Team_ headers
 * name the user, handler and operation, extra headers and the server's error
 * travel in the header encoding, and the bodies both ways are gzipped.
 */
class TeamClientTest {
   @BeforeEach
   void startServer() throws Exception {
      // Port 0 lets the system pick a free port, so parallel runs don't clash.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/sree/team", exchange -> {
         received = exchange.getRequestHeaders();
         // Reading through GZIPInputStream means the request fails here unless the client gzips
         // its body.
         body = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(),
                           StandardCharsets.UTF_8);

         if("fail".equals(received.getFirst("Team_operation"))) {
            exchange.getResponseHeaders().set("Team_status", "2");
            // The error is sent in its byteEncode2 form, so the test only passes if the client
            // decodes it.
            exchange.getResponseHeaders().set("Team_error",
                                              Tool.byteEncode2("lock held by bo: query/q1"));
         }
         else {
            exchange.getResponseHeaders().set("Team_status", "4");
         }

         // A length of 0 sends the reply chunked, since its size isn't known before writing.
         exchange.sendResponseHeaders(200, 0);

         // Closing the gzip stream writes its trailer and closes the response body, which ends the
         // exchange.
         try(OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
            out.write(("got " + body.trim()).getBytes(StandardCharsets.UTF_8));
         }
      });
      server.start();
      // The URL is built from the port that was actually bound.
      url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sree/team";
   }

   @AfterEach
   void stopServer() {
      server.stop(0);
   }

   /**
    * The command-line client posts "hello world!" and prints the status and
    * the reply.
    */
   @Test
   void mainPostsAndPrintsTheReply() throws Exception {
      // main prints to System.err, so stderr is captured and restored in finally even if main
      // throws.
      PrintStream err = System.err;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setErr(new PrintStream(buf, true, "UTF-8"));

      try {
         TeamClient.main(new String[] {url, "ann", "pw", "lock", "locks"});
      }
      finally {
         System.setErr(err);
      }

      assertEquals("ann", received.getFirst("Team_user"));
      assertEquals("pw", received.getFirst("Team_pass"));
      assertEquals("lock", received.getFirst("Team_handler"));
      assertEquals("locks", received.getFirst("Team_operation"));
      // trim drops any line ending the client's writer adds after the text.
      assertEquals("hello world!", body.trim());
      String out = buf.toString("UTF-8");
      assertTrue(out.contains("status: " + TeamClient.TRANS_OK), out);
      assertTrue(out.contains("got hello world!"), out);
   }

   /**
    * The command-line client prints the status of an exchange the server
    * refuses.
    */
   @Test
   void mainPrintsARefusedExchange() throws Exception {
      // The context answers 500 with no body (-1) after draining the request. The test passes as
      // long as main returns without throwing.
      server.createContext("/sree/down", exchange -> {
         exchange.getRequestBody().readAllBytes();
         exchange.sendResponseHeaders(500, -1);
         exchange.close();
      });
      TeamClient.main(new String[] {url.replace("team", "down"), "ann", "pw", "lock", "locks"});
   }

   /**
    * Extra headers are encoded on the way out; a failed transaction gives the
    * server's decoded error.
    */
   @Test
   void headersAndErrorsAreEncoded() throws Exception {
      Properties headers = new Properties();
      headers.setProperty("Team_path", "query/sales report");
      TeamClient client = new TeamClient(url, "ann", "pw", "lock", "fail", headers);
      client.getWriter().println("<lock/>");
      client.sendReceive();

      // The header name is looked up in its encoded form, so both the name and the value travel
      // encoded.
      assertEquals("query/sales report",
                   Tool.byteDecode(received.getFirst(Tool.byteEncode2("Team_path"))));
      assertEquals(TeamClient.TRANS_FAILED, client.getStatus());
      assertFalse(client.isOK());
      assertEquals("lock held by bo: query/q1", client.getError());
   }

   private HttpServer server;
   private String url;
   /**
    * volatile because the handler thread writes these fields and the test thread reads them.
    */
   private volatile Headers received;
   private volatile String body;
}
