package fendato.sree.web.dashboard;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.uql.util.DefaultIdentity;
import fendato.uql.util.Identity;
import fendato.util.DataSpace;
import fendato.util.KeyRing;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DashboardManagerTest {
   @TempDir
   Path home;

   /**
    * The dashboards the Enterprise Manager gives a role, and those a user
    * makes in the portal and turns off, are saved and read back; a user with
    * no list of his own sees his dashboards but not the ones turned off.
    */
   @Test
   void assignmentsSavedAndReadBack() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      DataSpace.clear();

      DashboardManager manager = DashboardManager.getManager();
      Identity role = new DefaultIdentity("Sales", Identity.ROLE);
      Identity user = new DefaultIdentity("ann", Identity.USER);
      manager.setDashboards(role, new String[] {"Revenue", "Pipeline"});
      manager.addDashboard(user, "Mine");
      manager.addDashboard(user, "Old");
      manager.setDeselectedDashboards(user, new String[] {"Old"});
      manager.save();

      java.lang.reflect.Field field = DashboardManager.class.getDeclaredField("manager");
      field.setAccessible(true);
      field.set(null, null);
      DashboardManager manager2 = DashboardManager.getManager();
      assertNotSame(manager, manager2);
      assertArrayEquals(new String[] {"Revenue", "Pipeline"}, manager2.getDashboards(role));
      assertArrayEquals(new String[] {"Mine", "Old"}, manager2.getUserDashboards("ann"));
      assertArrayEquals(new String[] {"Mine"}, manager2.getDashboards(user));
      assertArrayEquals(new String[] {"ann"}, manager2.getDashboardUsers());

      manager2.setDashboards(user, new String[] {"Old", "Revenue"});
      assertArrayEquals(new String[] {"Old", "Revenue"}, manager2.getDashboards(user));
   }
}
