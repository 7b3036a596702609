package fendato.sree;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.util.KeyRing;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyReportRegistryTest {
   @TempDir
   Path home;

   /**
    * A report of My Reports whose name and description hold XML marks is
    * saved to the user's repository.xml and read back from it.
    */
   @Test
   void saveAndLoadNamesWithXmlMarks() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      MyReportRegistry reg = MyReportRegistry.getRegistry("alice");
      reg.register("My Reports/R&D \"Q1\"", RepletRegistry.TEMPLATE_REPLET, "R<D>",
                   "a ]]> b", "default", null, null);
      reg.save();

      // another user's registry is read from a copy of the file
      Path bob = home.resolve("portal/bob/myreport");
      Files.createDirectories(bob);
      Files.copy(home.resolve("portal/alice/myreport/repository.xml"),
                 bob.resolve("repository.xml"));
      MyReportRegistry reg2 = MyReportRegistry.getRegistry("bob");

      assertArrayEquals(new String[] {"My Reports/R&D \"Q1\""}, reg2.getAllRepletNames());
      assertEquals("R<D>", reg2.getRepletAlias("My Reports/R&D \"Q1\""));
      assertEquals("a ]]> b", reg2.getRepletDescription("My Reports/R&D \"Q1\""));
   }
}
