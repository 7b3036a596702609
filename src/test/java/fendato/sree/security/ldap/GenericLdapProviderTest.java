/*
 * Runs GenericLdapSecurityProvider against an in-memory UnboundID directory on the loopback
 * interface and checks login, role and group lookup, user listing and mail addresses. setUp builds
 * a small tree: ann under ou=Sales, bob directly under ou=People, and one groupOfUniqueNames,
 * Designer, whose only member is ann. It then points SreeEnv at the server and clears
 * SecurityEngine before the test asks it for security. tearDown resets the provider property,
 * clears the engine again and stops the server. The server and settings are static and shared by
 * the whole class.
 */
package fendato.sree.security.ldap;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import fendato.sree.ClientInfo;
import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SRSecurityException;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityProvider;
import fendato.sree.security.User;
import fendato.util.KeyRing;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericLdapProviderTest {
   @TempDir
   static Path home;
   static InMemoryDirectoryServer server;

   @BeforeAll
   static void setUp() throws Exception {
      InMemoryDirectoryServerConfig config =
         new InMemoryDirectoryServerConfig("dc=example,dc=com");
      // cn=manager with "secret" is the only extra bind identity; the provider is given the same
      // pair through security.ldap.administrator and security.ldap.password.
      config.addAdditionalBindCredentials("cn=manager", "secret");
      // Port 0 lets the system pick a free port, read back with getListenPort() below, so the test
      // does not clash with another listener.
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
         "default", InetAddress.getLoopbackAddress(), 0, null));
      server = new InMemoryDirectoryServer(config);
      String base = "dc=example,dc=com";
      // Entries are added parent first, since the directory rejects an entry whose parent does not
      // exist yet.
      server.add("dn: " + base, "objectClass: top", "objectClass: domain", "dc: example");
      server.add("dn: ou=People," + base, "objectClass: top",
                 "objectClass: organizationalUnit", "ou: People");
      server.add("dn: ou=Sales,ou=People," + base, "objectClass: top",
                 "objectClass: organizationalUnit", "ou: Sales");
      // ann is filed under ou=Sales, which the test expects back as her only group.
      server.add("dn: uid=ann,ou=Sales,ou=People," + base, "objectClass: top",
                 "objectClass: person", "objectClass: organizationalPerson",
                 "objectClass: inetOrgPerson", "uid: ann", "cn: Ann", "sn: A",
                 "mail: ann@example.com", "userPassword: annpw");
      // bob sits directly under ou=People with no unit and no mail; the test expects him as the
      // only individual user, with empty groups and roles.
      server.add("dn: uid=bob,ou=People," + base, "objectClass: top",
                 "objectClass: person", "objectClass: organizationalPerson",
                 "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B",
                 "userPassword: bobpw");
      server.add("dn: ou=Groups," + base, "objectClass: top",
                 "objectClass: organizationalUnit", "ou: Groups");
      // Designer names ann by her full DN in uniqueMember, and the test expects Designer as her
      // only role.
      server.add("dn: cn=Designer,ou=Groups," + base, "objectClass: top",
                 "objectClass: groupOfUniqueNames", "cn: Designer",
                 "uniqueMember: uid=ann,ou=Sales,ou=People," + base);
      server.startListening();

      // The key ring and both environments are set to the temp home before setPassword stores the
      // bind password.
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("security.provider", GenericLdapSecurityProvider.class.getName());
      SreeEnv.setProperty("security.ldap.host",
                          InetAddress.getLoopbackAddress().getHostAddress());
      SreeEnv.setProperty("security.ldap.port", server.getListenPort() + "");
      SreeEnv.setProperty("security.ldap.rootdn", base);
      SreeEnv.setProperty("security.ldap.administrator", "cn=manager");
      SreeEnv.setPassword("security.ldap.password", "secret");
      // Clearing runs after all the LDAP settings are in place, so the engine taken in the test is
      // built once they exist.
      SecurityEngine.clear();
   }

   @AfterAll
   static void tearDown() {
      // Resetting the provider and clearing the engine keeps the LDAP settings from reaching later
      // test classes in the same JVM.
      SreeEnv.setProperty("security.provider", "");
      SecurityEngine.clear();
      // true also closes connections that are still open.
      server.shutDown(true);
   }

   /**
    * Users log in with their directory passwords and get the roles whose
    * members they are and the units they are filed in as groups.
    */
   @Test
   void loginRolesGroupsAndMail() throws Exception {
      SecurityEngine engine = SecurityEngine.getSecurity();
      // The second argument is the ticket in user:password form.
      SRPrincipal ann = (SRPrincipal) engine.authenticate(
         new ClientInfo("ann", "127.0.0.1"), "ann:annpw");

      assertArrayEquals(new String[] {"Designer"}, ann.getRoles());
      assertArrayEquals(new String[] {"Sales"}, ann.getGroups());
      // A wrong password, an empty password and an unknown user must each throw
      // SRSecurityException rather than return a principal.
      assertThrows(SRSecurityException.class, () -> engine.authenticate(
         new ClientInfo("ann", "127.0.0.1"), "ann:bobpw"));
      assertThrows(SRSecurityException.class, () -> engine.authenticate(
         new ClientInfo("ann", "127.0.0.1"), "ann:"));
      assertThrows(SRSecurityException.class, () -> engine.authenticate(
         new ClientInfo("nobody", "127.0.0.1"), "nobody:x"));

      SecurityProvider provider = engine.getSecurityProvider();
      String[] users = provider.getUsers();
      // getUsers() gives no order the test relies on, so it is sorted before comparing.
      Arrays.sort(users);
      assertArrayEquals(new String[] {"ann", "bob"}, users);
      // Only bob is outside any unit, so he alone is an individual user.
      assertArrayEquals(new String[] {"bob"}, provider.getIndividualUsers());
      assertArrayEquals(new String[] {"ann"}, provider.getUsers("Sales"));
      // Only Sales is listed as a group, though bob sits directly under People.
      assertArrayEquals(new String[] {"Sales"}, provider.getGroups());
      assertArrayEquals(new String[] {"Designer"}, provider.getRoles());
      assertArrayEquals(new String[] {"ann@example.com"}, provider.getEmails("ann"));
      User bob = provider.getUser("bob");
      // bob is in no unit and in no member list, so both arrays are empty rather than null.
      assertEquals(0, bob.getGroups().length);
      assertEquals(0, bob.getRoles().length);
      assertArrayEquals(new String[] {"ann@example.com"},
         ((LdapSecurityProvider) provider).getIndividualEmailAddresses());
   }
}
