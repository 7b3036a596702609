/*
 * Drives SecurityEngine with FileSecurityProvider against temporary homes: logging in, adding
 * users, groups and roles, granting folder permissions, changing passwords, and reading everything
 * back after SecurityEngine.clear forces a fresh engine. The engine is shared static state, so
 * setUp points the key ring and both environments at the class's home and clears the engine, and
 * tests that switch to another home or provider call setUp again in finally to put that state
 * back. The last test starts a separate server and reads its security through
 * RemoteSecurityProvider.
 */
package fendato.sree.security;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.ClientInfo;
import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.web.LaunchedServer;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSecurityProviderTest {
   /**
    * Static because the BeforeAll setUp runs before any instance exists, and every test shares
    * this one home.
    */
   @TempDir
   static Path home;

   @BeforeAll
   static void setUp() {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SecurityEngine.clear();
   }

   @AfterAll
   static void tearDown() {
      // Blanks the provider and clears the engine so that classes run after this one do not keep
      // the file security.
      SreeEnv.setProperty("security.provider", "");
      SecurityEngine.clear();
   }

   /**
    * The file security from a fresh home: the seeded administrator logs in,
    * users, groups and roles are added, a folder's permission reaches the
    * reports in it through a group's role, a password is changed, and all
    * of it is read back from password.xml, role.xml and acl.xml.
    */
   @Test
   void loginPermissionsUsersAndPasswords() throws Exception {
      SecurityEngine engine = SecurityEngine.getSecurity();
      ClientInfo client = new ClientInfo("admin", "127.0.0.1");
      // On a fresh home the file security accepts admin with the password admin and writes
      // password.xml and role.xml.
      Principal admin = engine.authenticate(client, new DefaultTicket("admin", "admin"));

      assertTrue(SUtil.isAdmin(admin));
      assertThrows(SRSecurityException.class, () -> engine.authenticate(
         client, new DefaultTicket("admin", "wrong")));
      assertTrue(Files.exists(home.resolve("password.xml")));
      assertTrue(Files.exists(home.resolve("role.xml")));

      EditableAuthenticationProvider auth =
         SUtil.getEditableAuthenticationProvider(engine.getSecurityProvider());
      FSGroup sales = new FSGroup("sales");
      sales.setRoles(new String[] {"Designer"});
      auth.addGroup(sales);
      FSUser ann = new FSUser("ann");
      ann.setPassword(SUtil.hash("secret"));
      ann.setGroups(new String[] {"sales"});
      ann.setRoles(new String[] {"Everyone"});
      auth.addUser(ann);

      // This overload takes the ticket as user:password text.
      Principal user = engine.authenticate(new ClientInfo("ann", "127.0.0.1"),
                                           "ann:secret");
      assertFalse(SUtil.isAdmin(user));

      Permission perm = new Permission();
      perm.setReadRoles(new String[] {"Designer"});
      // Read is granted on the folder Sales to the Designer role, which ann holds only through her
      // group sales.
      engine.setPermission("Sales", perm);

      // The folder's permission reaches Sales/Q1 inside it, but gives no write and nothing on HR,
      // while the administrator may write there.
      assertTrue(engine.checkPermission(user, "Sales/Q1", 'r'));
      assertFalse(engine.checkPermission(user, "Sales/Q1", 'w'));
      assertFalse(engine.checkPermission(user, "HR", 'r'));
      assertTrue(engine.checkPermission(admin, "HR", 'w'));

      engine.changePassword(user, "new1");
      // Clearing the engine makes the next getSecurity read the files anew, so the checks that
      // follow test what was saved.
      SecurityEngine.clear();
      SecurityEngine engine2 = SecurityEngine.getSecurity();

      assertNotNull(engine2.authenticate(new ClientInfo("ann", "h"), "ann:new1"));
      assertThrows(SRSecurityException.class, () -> engine2.authenticate(
         new ClientInfo("ann", "h"), "ann:secret"));
      assertArrayEquals(new String[] {"ann"}, engine2.getUsers("sales"));
      assertTrue(Arrays.asList(engine2.getRoles()).contains("Designer"));
      assertTrue(engine2.checkPermission(
         engine2.authenticate(new ClientInfo("ann", "h"), "ann:new1"), "Sales", 'r'));
      assertTrue(SecurityEngine.authenticateAdmin("admin", "admin:admin"));
      assertFalse(SecurityEngine.authenticateAdmin("ann", "ann:new1"));
   }

   /**
    * A provider that fails to load does not turn the security off: users
    * are refused, while the administrator still reaches the manager.
    */
   @Test
   void providerThatFailsToLoadRefusesUsers() throws Exception {
      // A class name that cannot be loaded.
      SreeEnv.setProperty("security.provider", "fendato.sree.security.NoSuchProvider");
      SecurityEngine.clear();

      try {
         SecurityEngine engine = SecurityEngine.getSecurity();
         assertThrows(SRSecurityException.class, () -> engine.authenticate(
            new ClientInfo("ann", "h"), "ann:any"));
         assertFalse(engine.checkPermission(() -> "ann", "Sales", 'r'));
         assertTrue(SecurityEngine.authenticateAdmin("admin", "admin:admin"));
      }
      finally {
         // Restores the shared home, provider and engine for the other tests.
         setUp();
      }
   }

   /**
    * The administrator named in adm.properties keeps a changed password
    * after a restart.
    */
   @Test
   void namedAdministratorKeepsAChangedPassword(@TempDir Path dir) throws Exception {
      KeyRing.setDefaultKey(dir.toString());
      ReportEnv.setProperty("sree.home", dir.toString());
      SreeEnv.setProperty("sree.home", dir.toString());
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      // Names boss as the administrator; boss first logs in with the password admin.
      Files.writeString(dir.resolve("adm.properties"), "admin_userid=boss\n");
      SecurityEngine.clear();

      try {
         SecurityEngine engine = SecurityEngine.getSecurity();
         engine.changePassword(engine.authenticate(new ClientInfo("boss", "h"), "boss:admin"),
                               "new1");
         SecurityEngine.clear();
         assertNotNull(SecurityEngine.getSecurity().authenticate(
            new ClientInfo("boss", "h"), "boss:new1"));
      }
      finally {
         setUp();
      }
   }

   /**
    * Renaming a group moves its members, and removing a role takes it from
    * the groups that had it.
    */
   @Test
   void renamesAndRemovalsReachMembers() throws Exception {
      SecurityEngine engine = SecurityEngine.getSecurity();
      EditableAuthenticationProvider auth =
         SUtil.getEditableAuthenticationProvider(engine.getSecurityProvider());
      FSGroup dev = new FSGroup("dev");
      dev.setRoles(new String[] {"Advanced"});
      auth.addGroup(dev);
      FSUser joe = new FSUser("joe");
      joe.setPassword(SUtil.hash("pw"));
      joe.setGroups(new String[] {"dev"});
      auth.addUser(joe);

      // The clone keeps dev's roles; setGroup under the old name replaces dev with eng.
      FSGroup eng = (FSGroup) dev.clone();
      eng.setName("eng");
      auth.setGroup("dev", eng);
      // joe's group list follows the rename.
      assertArrayEquals(new String[] {"eng"}, engine.getSecurityProvider().getUser("joe").getGroups());

      auth.removeRole("Advanced");
      // Removing Advanced leaves eng with no roles.
      assertEquals(0, engine.getSecurityProvider().getGroup("eng").getRoles().length);
   }

   /**
    * A server of the remote security reads the security of a team server
    * (its /team servlet): once the file security is turned on there (and the
    * server restarted), a wrong password is refused, and the users and
    * roles are listed.
    */
   @Test
   void remoteProviderReadsTheTeamServersSecurity(@TempDir Path dir) throws Exception {
      // try-with-resources closes the launched server even when an assertion fails.
      try(LaunchedServer server = new LaunchedServer(dir)) {
         server.start();
         RemoteSecurityProvider remote = new RemoteSecurityProvider(server.url("/team"),
            "admin", Tool.hashPassword("admin"));
         // Before the file security is on, admin is accepted with any password.
         assertTrue(remote.authenticate("admin", new DefaultTicket("admin", "any")));

         Files.writeString(server.getHome().resolve("sree.properties"),
            "security.provider=" + FileSecurityProvider.class.getName() + "\n");
         // The written provider takes effect only after this restart request.
         server.get("/reports?op=restart");
         assertFalse(remote.authenticate("admin", new DefaultTicket("admin", "wrong")));
         assertTrue(remote.authenticate("admin", new DefaultTicket("admin", "admin")));
         assertTrue(Arrays.asList(remote.getUsers()).contains("admin"));
         assertTrue(Arrays.asList(remote.getRoles()).contains("Administrator"));
      }
   }
}
