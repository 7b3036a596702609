package fendato.sree.store;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.SreeEnv;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileIndexTest {
   /**
    * A folder below the top level that holds a report is not empty.
    */
   @Test
   void nestedFolderWithReportIsNotEmpty(@TempDir Path dir) throws Exception {
      String root = SreeEnv.getProperty("report.archive.root");
      SreeEnv.setProperty("report.archive.root", dir.toString());

      try {
         FileIndex index = FileIndex.getNewFileIndex(false);

         index.put("a", "a", true);
         index.put("a/b", "a/b", true);
         index.put("a/b/r", "f1");

         assertFalse(index.isFolderEmpty("a"));
         assertFalse(index.isFolderEmpty("a/b"));
         assertTrue(index.isFolderEmpty("a/c"));
      }
      finally {
         SreeEnv.setProperty("report.archive.root", root);
      }
   }
}
