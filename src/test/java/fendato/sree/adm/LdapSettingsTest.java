/*
 * Starts an in-memory LDAP directory holding one person and one team. It logs in to the manager
 * servlet and posts the generic LDAP provider's settings to the security page as one XML
 * container. It then reads users, roles and emails back through the security engine and logs Carol
 * in, so each setting on the form is checked against what the directory holds. The provider
 * property and the engine are reset at the start and in the finally block, which also shuts the
 * directory down.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import fendato.report.ReportEnv;
import fendato.sree.ClientInfo;
import fendato.sree.SreeEnv;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityProvider;
import fendato.sree.web.ServletFixture;
import fendato.util.KeyRing;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The manager's security page sets up the generic LDAP provider: the
 * attributes and searches set on the page are those the provider uses.
 */
class LdapSettingsTest {
   @TempDir
   Path home;

   @Test
   void attributesSetOnThePageTakeEffect() throws Exception {
      String base = "dc=example,dc=com";
      // The base DN is the directory's only naming context: every entry added below sits under it,
      // and the form's rootdn names the same value.
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
      // These bind credentials are the administrator DN and password that the form sends, so the
      // provider can bind with them.
      config.addAdditionalBindCredentials("cn=manager", "secret");
      // Port 0 lets the listener take any free loopback port, and the form reads the chosen one
      // through getListenPort.
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
         "default", InetAddress.getLoopbackAddress(), 0, null));
      InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
      server.add("dn: " + base, "objectClass: domain", "dc: example");
      server.add("dn: ou=Staff," + base, "objectClass: organizationalUnit", "ou: Staff");
      server.add("dn: cn=Carol,ou=Staff," + base, "objectClass: inetOrgPerson", "cn: Carol",
                 "sn: C", "description: carol@example.com", "userPassword: carolpw");
      server.add("dn: ou=Teams," + base, "objectClass: organizationalUnit", "ou: Teams");
      // Team t1 lists Carol's DN as a member and carries Analyst in description, the attribute
      // that the form names for roles.
      server.add("dn: cn=t1,ou=Teams," + base, "objectClass: groupOfNames", "cn: t1",
                 "description: Analyst", "member: cn=Carol,ou=Staff," + base);
      server.startListening();

      // The key ring and both environments point at the temporary home, and the provider is
      // emptied before the engine is cleared, so the test begins with no security provider named.
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("security.provider", "");
      SecurityEngine.clear();

      try {
         AdmServlet servlet = new AdmServlet();
         servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                            home.toFile()));
         // Logging in as admin opens the session that the later security post joins through
         // session(login); the login response itself is not read.
         ServletFixture.Request login = new ServletFixture.Request("POST", "/Manager")
            .param("op", "Login").param("adminv", "admin").param("passwdv", "admin");
         get(servlet, login);

         // Each pair is a property key and its value. Users are inetOrgPerson entries under
         // ou=Staff read by cn, so the only user is Carol. Roles are groupOfNames entries under
         // ou=Teams read by description, so the only role is Analyst.
         String[][] form = {
            {"security.provider", "fendato.sree.security.ldap.GenericLdapSecurityProvider"},
            {"security.ldap.host", InetAddress.getLoopbackAddress().getHostAddress()},
            {"security.ldap.port", server.getListenPort() + ""},
            {"security.ldap.rootdn", base}, {"security.ldap.administrator", "cn=manager"},
            {"security.ldap.password", "secret"},
            {"security.ldap.usersearch", "(objectclass=inetOrgPerson)"},
            {"security.ldap.userbase", "ou=Staff"}, {"security.ldap.userattr", "cn"},
            {"security.ldap.mailattr", "description"},
            {"security.ldap.groupsearch", "(objectclass=organizationalUnit)"},
            {"security.ldap.groupbase", "ou=Staff"}, {"security.ldap.groupattr", "ou"},
            {"security.ldap.rolesearch", "(objectclass=groupOfNames)"},
            {"security.ldap.rolebase", "ou=Teams"}, {"security.ldap.roleattr", "description"},
            {"security.ldap.userrolesearch", "(member={1})"},
            {"security.ldap.rolerolesearch", "(member={1})"},
            {"security.ldap.grouprolesearch", "(member={1})"}};
         StringBuilder xml = new StringBuilder(
            "<xmlContainer class=\"fendato.sree.internal.XMLContainer\">");

         // Each pair becomes a pairEntry whose value sits in a CDATA section, the shape in which
         // the page posts its fields.
         for(String[] pair : form) {
            xml.append("<pairEntry><key>" + pair[0] + "</key><value string=\"true\">" +
                       "<![CDATA[" + pair[1] + "]]></value></pairEntry>");
         }

         String saved = get(servlet, new ServletFixture.Request("POST", "/Manager")
            .session(login).param("op", "security_security").param("action", "edit")
            .body((xml + "</xmlContainer>").getBytes(StandardCharsets.UTF_8)));
         // A failed save shows up as an error element in the response, and the whole response is
         // printed as the assertion message.
         assertFalse(saved.contains("<error>"), saved);

         SecurityEngine engine = SecurityEngine.getSecurity();
         SecurityProvider provider = engine.getSecurityProvider();
         // With the settings saved, the engine's provider answers from the directory: one user,
         // Carol, and one role, Analyst, the description of t1.
         assertArrayEquals(new String[] {"Carol"}, provider.getUsers());
         assertArrayEquals(new String[] {"Analyst"}, provider.getRoles());
         assertArrayEquals(new String[] {"carol@example.com"}, provider.getEmails("Carol"));
         // The ticket is the name and password joined by a colon; Carol is listed as a member of
         // t1, so the member searches give her the role Analyst.
         SRPrincipal carol = (SRPrincipal) engine.authenticate(
            new ClientInfo("Carol", "127.0.0.1"), "Carol:carolpw");
         assertArrayEquals(new String[] {"Analyst"}, carol.getRoles());
      }
      finally {
         // Whether or not an assertion failed, this restores the empty provider and a cleared
         // engine, then stops the directory and closes any open connections.
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
         server.shutDown(true);
      }
   }

   /**
    * Runs one request through the servlet using the fixture's proxies and returns the response
    * body as text; each call uses a new response.
    */
   private static String get(AdmServlet servlet, ServletFixture.Request req) throws Exception {
      ServletFixture.Response res = new ServletFixture.Response();
      servlet.service(req.proxy(), res.proxy());
      return res.text();
   }
}
