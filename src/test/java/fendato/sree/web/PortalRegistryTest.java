/*
 * Checks that a tabular sheet saved for a named dashboard in one user's portal registry can be
 * read back under that name. The test runs over a temporary home folder that holds that user's
 * repository file.
 */
package fendato.sree.web;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.TabularSheet;
import fendato.sree.SreeEnv;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortalRegistryTest {
   @TempDir
   Path home;

   /**
    * A dashboard saved again is read back from the file of its entry.
    */
   @Test
   void savedDashboardReadsBack() throws Exception {
      SreeEnv.setProperty("sree.home", home.toString());
      Path dir = Files.createDirectories(home.resolve("portal/ann"));
      // The entry ties the dashboard name Sales to the file sales1.srt, so saving and reading by
      // name go through that entry.
      Files.writeString(dir.resolve("portal_repository.xml"),
         "<PortalPage><DashBoard Name=\"Sales\" FileName=\"sales1.srt\" /></PortalPage>");
      PortalRegistry registry = PortalRegistry.getRegistry(home.toString(), "ann");
      TabularSheet sheet = new TabularSheet();
      sheet.insertRows(0, 2);
      registry.saveDashBoardTabular("Sales", sheet);

      assertEquals(3, registry.getDashBoardTabular("Sales").getRowCount());
   }
}
