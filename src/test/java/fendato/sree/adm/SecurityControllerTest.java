/*
 * Exercises the security controller's identity pages against the file security provider, which is
 * named through the security.provider property and unset in each finally block. The first test
 * calls the controller directly to list users, create an identity and rename it with a password,
 * then authenticates the new user with right and wrong passwords. The second posts empty fields
 * for guest through a logged-in servlet. The third starts a launched server, posts
 * security.default twice, and checks that a user added afterwards is listed and reaches the
 * portal.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.ClientInfo;
import fendato.sree.SreeEnv;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.FileSecurityProvider;
import fendato.sree.security.SRSecurityException;
import fendato.sree.security.SecurityEngine;
import fendato.sree.web.LaunchedServer;
import fendato.sree.web.ServletFixture;
import fendato.sree.web.ServletFixture.Request;
import fendato.sree.web.ServletFixture.Response;
import fendato.util.KeyRing;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The users tab of the Enterprise Manager lists the users of the file
 * security provider, and its add form makes a user who can log in.
 */
class SecurityControllerTest {
   @TempDir
   Path home;

   @Test
   void addedUserIsListedAndLogsIn() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SecurityEngine.clear();

      try {
         Response page = new Response();
         new SecurityController().process(request("security_usersTab", null).proxy(),
                                          page.proxy());
         // The users tab links to the identity op's actions, and admin is already in the user list
         // before any user is added.
         assertTrue(page.text().contains("op=security_identity&action="));
         assertTrue(users().contains("name=\"admin\""));

         // the add form: createIdentity, then setIdentityInfo with its name and password
         Response created = new Response();
         // Type 0 is passed as the add form passes it, and the new identity is named user0, which
         // setIdentityInfo then renames.
         new SecurityController().process(request("security_identity", "createIdentity")
            .param("type", "0").proxy(), created.proxy());
         assertTrue(created.text().contains("user0"));
         Response set = new Response();
         // oldName picks the identity to change, and the new name carol replaces it, with empty
         // emails, roles and members.
         new SecurityController().process(request("security_identity", "setIdentityInfo")
            .body(("<identity><oldName>user0</oldName><identityInfo type=\"0\">" +
               "<name>carol</name><password>s~0065cret</password><emails></emails>" +
               "<roles></roles><members></members></identityInfo></identity>")
               .getBytes(StandardCharsets.UTF_8)).proxy(), set.proxy());
         // An empty result element means the change was accepted.
         assertTrue(set.text().contains("<result></result>"), set.text());

         String list = users();
         assertTrue(list.contains("name=\"carol\""), list);
         // The list holds carol and no longer user0, so the rename replaced the identity rather
         // than adding one.
         assertFalse(list.contains("name=\"user0\""), list);
         SecurityEngine security = SecurityEngine.getSecurity();
         // carol logs in with the password secret, while a wrong password throws
         // SRSecurityException.
         assertEquals("carol", security.authenticate(new ClientInfo("carol", "127.0.0.1"),
            new DefaultTicket("carol", "secret")).getName());
         assertThrows(SRSecurityException.class, () -> security.authenticate(
            new ClientInfo("carol", "127.0.0.1"), new DefaultTicket("carol", "wrong")));
      }
      finally {
         // Restores an empty provider and clears the engine whether or not an assertion failed.
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }
   }

   @Test
   void emptyFieldsOfTheIdentityPage() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SecurityEngine.clear();

      try {
         AdmServlet servlet = new AdmServlet();
         servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                            home.toFile()));
         Request login = new Request("POST", "/Manager").param("op", "Login")
            .param("adminv", "admin").param("passwdv", "admin");
         // The login response is not read; the login only sets up the session that the next
         // request joins.
         servlet.service(login.proxy(), new Response().proxy());
         Response set = new Response();
         servlet.service(new Request("POST", "/Manager").session(login)
            .param("op", "security_identity").param("action", "setIdentityInfo")
            .body(("<identity><oldName>guest</oldName><identityInfo type=\"0\">" +
               "<name></name><password></password>" +
               "<locale><![CDATA[]]></locale><emails></emails><roles></roles><members>" +
               "</members></identityInfo></identity>").getBytes(StandardCharsets.UTF_8))
            .proxy(), set.proxy());
         // the page's empty fields are empty strings, as the controller's checks take them
         assertTrue(set.text().contains("<result></result>"), set.text());
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }
   }

   /**
    * The security page of the started server applies the file security twice;
    * a user added afterwards is listed and logs in to the portal.
    */
   @Test
   void userAddedAfterTheProviderIsAppliedTwice(@TempDir Path dir) throws Exception {
      // The launched server is closed when the try block ends, whatever the outcome.
      try(LaunchedServer server = new LaunchedServer(dir)) {
         server.start();
         server.post("/Manager?op=Login&adminv=admin&passwdv=admin", "");

         // security.default true is posted twice, and each response must carry an empty result, so
         // applying it a second time is accepted too.
         for(int i = 0; i < 2; i++) {
            assertTrue(server.post("/Manager?op=security_security&action=edit",
               "<xmlContainer class=\"fendato.sree.internal.XMLContainer\"><pairEntry><key>" +
               "security.default</key><value string=\"true\">true</value></pairEntry>" +
               "</xmlContainer>").contains("<result></result>"));
         }

         // With (?s), the dot also matches line breaks, and the greedy leading .* makes the group
         // keep the last "user" followed by digits in the response; with no such match, replaceAll
         // returns the response unchanged.
         String user = server.post("/Manager?op=security_identity&action=createIdentity&type=0",
                                   "").replaceAll("(?s).*(user\\d+).*", "$1");
         // Renames that identity to carol with the password secret.
         server.post("/Manager?op=security_identity&action=setIdentityInfo", "<identity><oldName>" +
            user + "</oldName><identityInfo type=\"0\"><name>carol</name><password>secret" +
            "</password><emails></emails><roles></roles><members></members></identityInfo>" +
            "</identity>");
         // This is the same getSubIdentities request that users() makes, sent over HTTP to the
         // launched server.
         String list = server.post("/Manager?op=security_identity&action=getSubIdentities&" +
            "hideUsers=false&hideGroups=false", "<identityNode name=\"\" type=\"-2\" " +
            "folder=\"true\"/>");
         assertTrue(list.contains("name=\"carol\""), list);
         // The portal page opened with carol's credentials shows no userid field, which is taken
         // to mean the login form was not shown again.
         assertFalse(server.get("/reports?op=portal&userid=carol&password=secret")
                     .contains("name=\"userid\""));
      }
   }

   // the users page's list: the identities under the users node
   private static String users() throws Exception {
      // Calls a new controller directly and returns the response text.
      Response res = new Response();
      new SecurityController().process(request("security_identity", "getSubIdentities")
         .param("hideUsers", "false").param("hideGroups", "false")
         .body("<identityNode name=\"\" type=\"-2\" folder=\"true\"/>"
         .getBytes(StandardCharsets.UTF_8)).proxy(), res.proxy());
      return res.text();
   }

   /**
    * Every controller request goes to the manager path with op, and with action only when one is
    * given.
    */
   private static Request request(String op, String action) {
      Request req = new Request("POST", "/sree/EnterpriseManager").param("op", op);
      return action == null ? req : req.param("action", action);
   }
}
