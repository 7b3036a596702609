/*
 * Registers the replet Lists/Items in the registry under a launched server's home, switches the
 * server to file security and starts it, then lists the Lists folder through RemoteRegistryInfo at
 * the server's /team URL as admin. The registry is saved and the security provider written before
 * start is called.
 */
package fendato.sree.design;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletEntry;
import fendato.sree.RepletRegistry;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.web.LaunchedServer;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteRegistryInfoTest {
   /**
    * The designer's team client lists the replets of a folder of the
    * report server's registry (the team servlet's registry handler) for the
    * administrator of the file security.
    */
   @Test
   void listsRepletsOfTeamServer(@TempDir Path dir) throws Exception {
      try(LaunchedServer server = new LaunchedServer(dir)) {
         String home = server.getHome().toString();
         // The key ring, ReportEnv and SreeEnv all point at the server home, so the registry saved
         // here lives where the server keeps its own.
         KeyRing.setDefaultKey(home);
         ReportEnv.setProperty("sree.home", home);
         SreeEnv.setProperty("sree.home", home);
         RepletRegistry.clear();
         RepletRegistry reg = RepletRegistry.getRegistry();
         reg.register("Lists/Items", "fendato.sree.BasicReplet", null, null, null, null, null);
         reg.save();
         Files.writeString(server.getHome().resolve("sree.properties"),
            "security.provider=fendato.sree.security.FileSecurityProvider\n");
         server.start();

         RegistryInfo info = new RemoteRegistryInfo(server.url("/team"), "admin",
                                                    Tool.hashPassword("admin"));
         RepositoryEntry[] entries = info.getRepositoryEntries("Lists");
         assertEquals(1, entries.length);
         assertTrue(entries[0] instanceof RepletEntry);
         assertEquals("Lists/Items", entries[0].getPath());
      }
   }
}
