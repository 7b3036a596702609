package fendato.sree.adm.deploy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatConfigTest {
   @TempDir
   Path dir;

   /**
    * A context URL that ends with a slash deploys into its own folder of the
    * server's webapps, and the other web apps there stay.
    */
   @Test
   void contextWithTrailingSlashKeepsOtherWebApps() throws Exception {
      Path other = Files.createDirectories(dir.resolve("webapps/other"));

      for(ServerConfig config : new ServerConfig[] {new TomcatConfig(), new SoapTomcatConfig(),
                                                     new SoapWebsphereConfig()}) {
         DeployModel model = new DeployModel();
         model.setServerHome(dir.toString());
         model.setContextURL("/sree/");

         try {
            config.config(model);
         }
         catch(Exception ex) {
            // staging the home's files may fail here, the folders are what counts
         }

         assertEquals(dir.resolve("webapps/sree").toFile(), model.getDeployDir());
         assertTrue(Files.isDirectory(other), config.getClass().getName());
      }
   }
}
