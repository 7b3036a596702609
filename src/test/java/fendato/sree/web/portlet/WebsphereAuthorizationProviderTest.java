package fendato.sree.web.portlet;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.security.Permission;
import fendato.util.DataSpace;
import fendato.util.KeyRing;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebsphereAuthorizationProviderTest {
   @TempDir
   Path home;

   /**
    * The permissions set through one provider are read back from the home's
    * ACL file by the next one, also that of a folder whose name holds an
    * ampersand.
    */
   @Test
   void permissionsAreReadBackFromTheACLFile() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      DataSpace.clear();
      Permission perm = new Permission();
      perm.setReadUsers(new String[] {"ann"});
      WebsphereAuthorizationProvider provider = new WebsphereAuthorizationProvider();
      provider.setPermission("Regions", perm);
      provider.setPermission("Sales & Marketing", perm);

      provider = new WebsphereAuthorizationProvider();
      assertArrayEquals(new String[] {"ann"}, provider.getPermission("Regions").getReadUsers());
      assertArrayEquals(new String[] {"ann"},
                        provider.getPermission("Sales & Marketing").getReadUsers());
   }
}
