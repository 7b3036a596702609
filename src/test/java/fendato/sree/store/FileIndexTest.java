/*
 * Exercises FileIndex on an archive root in a temp directory. The first test checks folder
 * emptiness in a nested tree. The second saves a report entry with an archive rule and a version,
 * then reloads it. The third has four threads, each loading and saving an index from its own root
 * at the same time, and checks that every version date survives. SreeEnv is shared by the JVM, so
 * the first two tests restore the root they replaced.
 */
package fendato.sree.store;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.SreeEnv;
import fendato.util.KeyRing;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileIndexTest {
   /**
    * A folder below the top level that holds a report is not empty.
    */
   @Test
   void nestedFolderWithReportIsNotEmpty(@TempDir Path dir) throws Exception {
      // The previous root is kept and put back in finally, so the next test sees it unchanged.
      String root = SreeEnv.getProperty("report.archive.root");
      SreeEnv.setProperty("report.archive.root", dir.toString());

      try {
         FileIndex index = FileIndex.getNewFileIndex(false);

         // a and a/b are put with the flag true, and a/b/r is a report stored under f1; the report
         // sits two levels down, so the emptiness check has to look below the top folder.
         index.put("a", "a", true);
         index.put("a/b", "a/b", true);
         index.put("a/b/r", "f1");

         assertFalse(index.isFolderEmpty("a"));
         assertFalse(index.isFolderEmpty("a/b"));
         // a/c was never put, and it must report empty rather than fail.
         assertTrue(index.isFolderEmpty("a/c"));
      }
      finally {
         SreeEnv.setProperty("report.archive.root", root);
      }
   }

   /**
    * A saved report reads back with its rule and versions.
    */
   @Test
   void savedReportLoadsAgain(@TempDir Path dir) throws Exception {
      String root = SreeEnv.getProperty("report.archive.root");
      SreeEnv.setProperty("report.archive.root", dir.toString());

      try {
         FileIndex index = FileIndex.getNewFileIndex(false);
         // The rule keeps 3 versions, the same count the XML of the parallel test uses.
         index.put("a/r", "f1", new VersionArchiveRule(3), false);
         index.setVersionInfo("a/r", new VersionInfo[] {new VersionInfo("1.2")});
         index.save();

         // A new index on the same root reads what save() wrote, so the asserts see the stored
         // file and not the object in memory.
         index = FileIndex.getNewFileIndex(false);
         assertEquals("f1", index.get("a/r"));
         assertEquals("1.2", index.getVersionInfo("a/r")[0].getVersion());
      }
      finally {
         SreeEnv.setProperty("report.archive.root", root);
      }
   }

   /**
    * Indexes of different report keys loaded and saved at the same time keep their version
    * dates.
    */
   @Test
   void parallelIndexesKeepVersionDates(@TempDir Path dir) throws Exception {
      // Builds 300 reports, each with one version whose date comes from i: i = 0 gives "2010/01/10
      // 10:20:00" and i = 23 gives "2013/06/13 13:23:00".
      StringBuilder xml = new StringBuilder("<Index>");
      StringBuilder dates = new StringBuilder();

      for(int i = 0; i < 300; i++) {
         String date = "20" + (10 + i % 20) + "/0" + (1 + i % 9) + "/1" + (i % 10) + " 1" +
            (i % 10) + ":2" + (i % 10) + ":00";
         xml.append("<Report name=\"r" + i + "\" path=\"f" + i + "\"><VersionInfo version=\"1\" " +
            "date=\"" + date + "\"/><ArchiveRule type=\"version\" versions=\"3\"/></Report>");
         dates.append(date).append(',');
      }

      Thread[] threads = new Thread[4];
      // A one-slot array lets the lambdas record a failure; the last writer wins, and null means
      // every thread saw every date.
      String[] failed = new String[1];

      for(int t = 0; t < threads.length; t++) {
         // Each thread gets its own root k0 to k3 with the same fileindex.xml, and its own
         // ThreadGroup whose KeyRing key is that root.
         Path root = Files.createDirectory(dir.resolve("k" + t));
         Files.writeString(root.resolve("fileindex.xml"), xml + "</Index>");
         ThreadGroup group = new ThreadGroup("k" + t);
         KeyRing.setKey(group, root.toString());
         // The thread is made in that group, the one the key was set for.
         threads[t] = new Thread(group, () -> {
            try {
               SreeEnv.setProperty("report.archive.root", root.toString());

               for(int n = 0; n < 5; n++) {
                  ByteArrayOutputStream out = new ByteArrayOutputStream();
                  // Five load-and-save rounds per thread make it more likely that the work of
                  // different threads overlaps.
                  FileIndex.getNewFileIndex(false).save(out);
                  String saved = out.toString("UTF8");

                  // Each of the 300 dates must come back in the saved text in the same format; a
                  // date that is lost or reformatted is recorded.
                  for(String date : dates.toString().split(",")) {
                     if(!saved.contains("date=\"" + date + "\"")) {
                        failed[0] = date;
                     }
                  }
               }
            }
            catch(Exception ex) {
               failed[0] = ex.toString();
            }
         });
         threads[t].start();
      }

      for(Thread thread : threads) {
         // All four threads are joined before failed is read.
         thread.join();
      }

      assertNull(failed[0]);
   }
}
