package fendato.sree.composer;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.util.KeyRing;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComposerConfigManagerTest {
   @TempDir
   Path home;

   /**
    * A folder added in the Enterprise Manager keeps its name, even a one
    * letter name with no data model, and markup in the names, through a save
    * and a parse of the saved file.
    */
   @Test
   void foldersSavedAndParsedBack() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("composer.repository.file",
                          home.resolve("composerConfig.xml").toString());

      ComposerConfigManager manager = new ComposerConfigManager();
      manager.addEditDataModelFolder("", "A()");
      manager.addEditDataModelFolder("", "R&D(<Sales>)");
      manager.save();

      ComposerConfigManager manager2 = new ComposerConfigManager();
      manager2.parse();
      assertArrayEquals(new String[] {"A()", "R&D(<Sales>)"},
                        manager2.getDataModelFolders());
   }
}
