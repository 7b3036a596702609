package fendato.report.composition.optimize;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.util.KeyRing;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The manager keeps the materialized views it is given.
 */
class MVManagerTest {
   @TempDir
   Path home;

   /**
    * A view whose data source has no view storage is still listed, as a
    * stored list with such a view is loaded.
    */
   @Test
   void viewWithoutStorageIsAdded() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      MVManager manager = MVManager.getMVManager();
      MaterializedView mv = new MaterializedView(null, "plain", "select a from t",
                                                 "select a from t");

      try {
         assertTrue(manager.addMV(mv));
         assertNotNull(manager.getMV(mv.getName()));
      }
      finally {
         manager.removeMV(mv.getName());
      }
   }
}
