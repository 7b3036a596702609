/*
 * Checks DefaultUserMgr password hashing, both from its command line and as a method, then checks
 * a user read from a properties password file against a read permission granted to one of the
 * user's groups.
 */
package fendato.sree.security;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.util.KeyRing;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultUserMgrTest {
   @TempDir
   Path home;

   /**
    * The command line prints the hash a password file keeps; a user of such
    * a file is checked against it, with the permissions of the user's
    * groups.
    */
   @Test
   void hashesCheckPasswords() throws Exception {
      PrintStream err = System.err;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();

      try {
         // main prints to standard error, so its output is caught in buf; the finally block
         // restores the old stream whatever main does.
         System.setErr(new PrintStream(buf, true, "UTF-8"));
         DefaultUserMgr.main(new String[] {"pw"});
      }
      finally {
         System.setErr(err);
      }

      String hash = DefaultUserMgr.hash("pw");
      assertEquals("pw = " + hash, buf.toString("UTF-8").trim());
      // The hash matches SUtil.hash for the same text and differs for another password.
      assertEquals(hash, SUtil.hash("pw"));
      assertNotEquals(hash, DefaultUserMgr.hash("pw2"));

      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      Path file = home.resolve("passwd.properties");
      Properties props = new Properties();
      // Keys take the form password.<user> and group.<group>, the group value listing members
      // separated by commas; amy gets no password entry.
      props.setProperty("password.joe", hash);
      props.setProperty("group.dev", "joe,amy");

      try(OutputStream out = Files.newOutputStream(file)) {
         props.store(out, null);
      }

      SreeEnv.setProperty("security.password.file", file.toString());
      // Setting self to null drops the cached manager, so the next getDefaultUserMgr reads the
      // file named above.
      DefaultUserMgr.self = null;

      Permission perm = new Permission();
      perm.setReadGroups(new String[] {"dev"});
      DefaultUserMgr.Credential joe = DefaultUserMgr.getDefaultUserMgr().getCredential("joe");

      assertTrue(joe.checkPermission("pw", perm, 'r'));
      assertFalse(joe.checkPermission("bad", perm, 'r'));
      // Only read groups are set on the permission, so even the right password is refused for
      // write.
      assertFalse(joe.checkPermission("pw", perm, 'w'));
      // a member without a password is not let in with any password
      assertFalse(DefaultUserMgr.getDefaultUserMgr().getCredential("amy")
                  .checkPermission("any", perm, 'r'));
   }
}
