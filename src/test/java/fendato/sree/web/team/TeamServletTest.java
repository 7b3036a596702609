/*
 * Exercises TeamServlet through the servlet fixture, with each test initialising it on a temporary
 * home. The post helper gzips an XML lock request, puts the user, the password hashed by
 * Tool.hashPassword, and the lock handler and operation into headers, and calls service. Replies
 * come back as Team_status and Team_error headers plus a gzipped body that gunzip turns into text.
 * The second test rewrites adm.properties between posts without initialising the servlet again, so
 * the password check has to follow the file as it stands at each request.
 */
package fendato.sree.web.team;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.internal.SUtil;
import fendato.sree.web.ServletFixture;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamServletTest {
   @TempDir
   Path home;

   /**
    * A designer locks a query on the team server: the administrator's login
    * travels hashed in the headers, the gzipped lock request goes to the lock
    * handler, and the lock comes back with the repository holding it. A wrong
    * password gets the failed status and no lock.
    */
   @Test
   void locksAQueryForTheAdministrator() throws Exception {
      TeamServlet servlet = new TeamServlet();
      servlet.init(ServletFixture.config("team", Map.of("sree.home", home.toString()),
                                         home.toFile()));

      // A manual query lock with no wait, on the path "orders", requested from the given address
      // and user; every value sits in a CDATA section.
      String body = "<lockRequest manual=\"true\" wait=\"0\" type=\"query\">" +
         "<path><![CDATA[orders]]></path><addr><![CDATA[10.0.0.7]]></addr>" +
         "<user><![CDATA[admin]]></user></lockRequest>";
      ServletFixture.Response res = post(servlet, "admin", "admin", body);

      // The status is "4" when the lock succeeds and "2" for a wrong password, and the failed body
      // holds only ERROR.
      assertEquals("4", res.headers.get("Team_status"));
      String reply = gunzip(res.bytes());
      assertTrue(reply.contains("<lock ") && reply.contains("orders") &&
                 reply.contains("<lockRepository type=\"query\""), reply);

      ServletFixture.Response bad = post(servlet, "admin", "wrong", body);
      assertEquals("2", bad.headers.get("Team_status"));
      assertEquals("ERROR", gunzip(bad.bytes()).trim());
   }

   /**
    * The administrator's password changed, the old one logs in no more.
    */
   @Test
   void oldPasswordIsRefusedOnceChanged() throws Exception {
      TeamServlet servlet = new TeamServlet();
      servlet.init(ServletFixture.config("team", Map.of("sree.home", home.toString()),
                                         home.toFile()));
      String body = "<lockRequest manual=\"true\" wait=\"0\" type=\"query\">" +
         "<path><![CDATA[items]]></path><addr><![CDATA[10.0.0.7]]></addr>" +
         "<user><![CDATA[admin]]></user></lockRequest>";
      // The refusal text comes from the catalog with "admin" as its argument, so comparing
      // Team_error against it detects exactly this refusal.
      String refused = Catalog.getCatalog().getString("common.team.invalidError", "admin");
      // Before adm.properties exists, admin/admin is accepted.
      assertNotEquals(refused, post(servlet, "admin", "admin", body).headers.get("Team_error"));

      Properties adm = new Properties();
      // The file stores the password in the form SUtil.hash produces, not in clear text.
      adm.setProperty("admin_passwd", SUtil.hash("secret"));

      try(OutputStream out = Files.newOutputStream(home.resolve("adm.properties"))) {
         adm.store(out, null);
      }

      // The same servlet instance now refuses the old password and accepts the new one.
      assertEquals(refused, post(servlet, "admin", "admin", body).headers.get("Team_error"));
      assertNotEquals(refused, post(servlet, "admin", "secret", body).headers.get("Team_error"));
   }

   private ServletFixture.Response post(TeamServlet servlet, String user, String pass,
                                        String body) throws Exception
   {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();

      // Closing the gzip stream writes its trailer before toByteArray is read; without the close
      // the body would be cut short.
      try(GZIPOutputStream out = new GZIPOutputStream(buf)) {
         out.write(body.getBytes(StandardCharsets.UTF_8));
      }

      // Team_pass carries the hashed form of the password, never the clear one.
      ServletFixture.Request req = new ServletFixture.Request("POST", "/sree/team")
         .header("Team_user", user).header("Team_pass", Tool.hashPassword(pass))
         .header("Team_handler", "lock").header("Team_operation", "lock")
         .body(buf.toByteArray());
      ServletFixture.Response res = new ServletFixture.Response();
      servlet.service(req.proxy(), res.proxy());
      return res;
   }

   /**
    * The whole decompressed body is decoded as UTF-8, the same encoding the request was written
    * in.
    */
   private static String gunzip(byte[] data) throws Exception {
      return new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes(),
                        StandardCharsets.UTF_8);
   }
}
