/*
 * Saves a PDF file into the file-system report archive chosen by report.archive.storage, then
 * lists its folder and reads it back, comparing the type and the bytes. The home and the archive
 * root lie in the temp directory. tearDown empties the storage property and clears ArchiveEngine,
 * so a later test builds its own archive.
 */
package fendato.sree.store;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.store.impl.DefaultFileData;
import fendato.util.KeyRing;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveEngineTest {
   @TempDir
   static Path home;

   @AfterAll
   static void tearDown() {
      SreeEnv.setProperty("report.archive.storage", "");
      ArchiveEngine.clear();
   }

   /**
    * A report file saved in the file system archive is listed in its
    * folder and read back with its type and bytes.
    */
   @Test
   void savedReportIsReadBack() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("report.archive.storage", ArchiveConstants.DEFAULT_ARCHIVE);
      SreeEnv.setProperty("report.archive.root", home.resolve("archive").toString());
      // clear() comes after the property changes, so getReportArchive() builds an archive from
      // them.
      ArchiveEngine.clear();

      // ISO-8859-1 maps each character to one byte, so the expected array matches the written file
      // exactly.
      byte[] bytes = "%PDF-1.4 sales".getBytes("ISO-8859-1");
      Path pdf = Files.write(home.resolve("sales.pdf"), bytes);
      ReportArchive archive = ArchiveEngine.getReportArchive();

      assertTrue(archive.save("Reports/sales.pdf",
         new DefaultFileData(pdf.toFile(), ReportData.PDF), "first run", null));
      // The listing itself is the failure message, showing what the folder held when the path is
      // missing.
      assertTrue(Arrays.asList(archive.getFiles("Reports", true)).contains("Reports/sales.pdf"),
         Arrays.toString(archive.getFiles("Reports", true)));

      FileReportData data = (FileReportData) archive.get("Reports/sales.pdf", null);

      assertEquals(ReportData.PDF, data.getType());

      try(InputStream in = data.getInputStream()) {
         assertArrayEquals(bytes, in.readAllBytes());
      }
      finally {
         // dispose() sits in finally, so the data is released even when the byte check fails.
         data.dispose();
      }
   }
}
