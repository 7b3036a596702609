package fendato.uql.asset;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.XPrincipal;
import fendato.util.FileIndexedStorage;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractAssetEngineTest {
   /**
    * A user may not move the folder of another user's scope into his own:
    * the folder stays where it is. Its owner may.
    */
   @Test
   void folderOfAnotherUserIsNotMoved(@TempDir File dir) throws Exception {
      AbstractAssetEngine engine = new AbstractAssetEngine() {
      };
      engine.istore = new FileIndexedStorage(new File(dir, "asset.dat"), false);
      AssetEntry folder = new AssetEntry(AssetRepository.USER_SCOPE, 1, "reports", "ann");
      engine.addFolder(folder, new XPrincipal("ann"));
      AssetEntry target = new AssetEntry(AssetRepository.USER_SCOPE, 1, "mine", "bob");

      assertThrows(SecurityException.class,
         () -> engine.changeFolder(folder, target, new XPrincipal("bob"), false));
      assertTrue(engine.containsEntry(folder));

      AssetEntry moved = new AssetEntry(AssetRepository.USER_SCOPE, 1, "old", "ann");
      engine.changeFolder(folder, moved, new XPrincipal("ann"), false);
      assertFalse(engine.containsEntry(folder));
      assertTrue(engine.containsEntry(moved));
   }
}
