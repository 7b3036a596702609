package fendato.sree.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.util.KeyRing;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SUtilTest {
   @TempDir
   Path home;

   /**
    * A report saved where its template name is taken gets a number before
    * the .srt extension, whether or not its name ends with .srt.
    */
   @Test
   void idleReportFileNameKeepsTheExtension() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      Files.createDirectories(home.resolve("templates"));
      Files.createFile(home.resolve("templates/Sales.srt"));

      assertEquals("Sales1.srt", SUtil.findIdleReportFileNameInSpace("templates", "Sales"));
      assertEquals("Sales1.srt", SUtil.findIdleReportFileNameInSpace("templates", "Sales.srt"));
      assertEquals("a_b.srt", SUtil.findIdleReportFileNameInSpace("templates", "a/b"));
   }
}
