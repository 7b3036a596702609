/*
 * Checks that a user's quota is the largest quota among the user's groups and their roles, and
 * that usage stays between zero and that quota. The `@BeforeAll` setup switches to the file
 * security provider, turns on default quotas and clears the security engine so it picks up those
 * settings. The `@AfterAll` teardown turns both settings back off. The test adds a group and a
 * user through the editable provider, authenticates the user, and then sets quotas and moves usage
 * up and down.
 */
package fendato.sree.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.ClientInfo;
import fendato.sree.SreeEnv;
import fendato.sree.security.EditableAuthenticationProvider;
import fendato.sree.security.FSGroup;
import fendato.sree.security.FSUser;
import fendato.sree.security.FileSecurityProvider;
import fendato.sree.security.SecurityEngine;
import fendato.util.KeyRing;

import java.nio.file.Path;
import java.security.Principal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuotaManagerTest {
   /**
    * Static because it is used by the static setup that runs once for the class.
    */
   @TempDir
   static Path home;

   @BeforeAll
   static void setUp() {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SreeEnv.setProperty("repository.enableDefaultQuota", "true");
      SecurityEngine.clear();
   }

   @AfterAll
   static void tearDown() {
      SreeEnv.setProperty("security.provider", "");
      SreeEnv.setProperty("repository.enableDefaultQuota", "false");
      SecurityEngine.clear();
   }

   /**
    * A user's quota is the largest of the quotas of its groups and of their
    * roles; the usage kept for the user grows only within it and never
    * falls below zero.
    */
   @Test
   void usageStaysWithinTheLargestQuotaOfGroupsAndRoles() throws Exception {
      SecurityEngine engine = SecurityEngine.getSecurity();
      EditableAuthenticationProvider auth =
         SUtil.getEditableAuthenticationProvider(engine.getSecurityProvider());
      FSGroup sales = new FSGroup("sales");
      // The Designer role comes to ann only through the sales group.
      sales.setRoles(new String[] {"Designer"});
      auth.addGroup(sales);
      FSUser ann = new FSUser("ann");
      ann.setPassword(SUtil.hash("secret"));
      ann.setGroups(new String[] {"sales"});
      ann.setRoles(new String[] {"Everyone"});
      auth.addUser(ann);
      Principal user = engine.authenticate(new ClientInfo("ann", "127.0.0.1"),
                                           "ann:secret");

      QuotaManager quota = QuotaManager.getManager();
      assertTrue(quota.setGroupQuota("sales", 1));
      assertTrue(quota.setRoleQuota("Designer", 2));
      assertEquals(2, quota.getQuota(user));

      long mb = 1024 * 1024;
      // Quotas count megabytes while usage counts bytes: 1.5 MB fits under the quota of 2.
      assertTrue(quota.increaseUsage(user, mb + mb / 2));
      // 1.5 MB plus 1 MB makes 2.5 MB, which is over 2, so the increase is refused and usage stays
      // at 1.5 MB.
      assertFalse(quota.canIncreaseUsage(user, mb));
      assertFalse(quota.increaseUsage(user, mb));
      assertEquals(mb + mb / 2, quota.getUsage(user));

      // Taking away 3 MB from 1.5 MB stops at zero rather than going negative.
      quota.decreaseUsage(user, 3 * mb);
      assertEquals(0, quota.getUsage(user));
   }
}
