package fendato.uql.table;

import fendato.report.ReportEnv;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A table larger than one fragment is swapped out to files and read back;
 * its object column fills more than one swap file.
 */
public class XSwappableTableTest {
   @Test
   public void swapsFragmentsOutAndReadsThemBack(@TempDir Path cache) {
      // swap files in a cache directory of the test's own: a report server
      // starting on this machine removes the files of the shared one
      String dir = ReportEnv.getProperty("replet.cache.directory");
      ReportEnv.setProperty("replet.cache.directory", cache.toString());
      XSwappableTable table = new XSwappableTable(new XTableColumnCreator[] {
         XDoubleColumn.getCreator(), XStringColumn.getCreator(), null});
      int count = 10000;

      for(int i = 0; i < count; i++) {
         table.addRow(new Object[] {
            Double.valueOf(i * 0.5), i % 7 == 0 ? null : "row" + i, String.format("%0100d", i)});
      }

      table.complete();

      try {
         assertEquals(3, table.swap(), "each fragment swapped out");
         assertEquals(0, table.swap(), "swapped fragments are not swapped again");

         for(int i = count - 1; i >= 0; i -= 37) {
            assertEquals(Double.valueOf(i * 0.5), table.getObject(i, 0));
            assertEquals(i % 7 == 0 ? null : "row" + i, table.getObject(i, 1));
            assertEquals(String.format("%0100d", i), table.getObject(i, 2));
         }

         // read back fragments swap out again from the files written before
         assertEquals(3, table.swap());
         assertEquals("row9998", table.getObject(9998, 1));
      }
      finally {
         table.dispose();
         ReportEnv.setProperty("replet.cache.directory", dir);
      }
   }

   @Test
   @Timeout(60)
   public void keepsValuesTooLargeForASwapFile() {
      XSwappableTable table = new XSwappableTable(new XTableColumnCreator[] {null});
      byte[] big = new byte[600 * 1024];
      big[7] = 3;
      table.addRow(new Object[] {big});
      table.complete();

      try {
         table.swap();
         assertEquals(3, ((byte[]) table.getObject(0, 0))[7]);
      }
      finally {
         table.dispose();
      }
   }

   @Test
   @Timeout(60)
   public void keepsValuesTooLargeForASwapFileWhenItsFilesAreRemoved(@TempDir Path cache)
      throws Exception
   {
      String dir = ReportEnv.getProperty("replet.cache.directory");
      ReportEnv.setProperty("replet.cache.directory", cache.toString());
      XSwappableTable table = new XSwappableTable(new XTableColumnCreator[] {null});
      byte[] big = new byte[600 * 1024];
      big[7] = 3;
      table.addRow(new Object[] {big});
      table.complete();

      try {
         assertEquals(1, table.swap());
         assertEquals(3, ((byte[]) table.getObject(0, 0))[7]);

         // a report server starting removes the files of the cache directory
         try(java.util.stream.Stream<Path> files = java.nio.file.Files.list(cache)) {
            files.forEach(file -> file.toFile().delete());
         }

         assertEquals(1, table.swap());
         assertEquals(3, ((byte[]) table.getObject(0, 0))[7]);
      }
      finally {
         table.dispose();
         ReportEnv.setProperty("replet.cache.directory", dir);
      }
   }
}
