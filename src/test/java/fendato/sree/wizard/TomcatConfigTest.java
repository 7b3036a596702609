package fendato.sree.wizard;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatConfigTest {
   @TempDir
   Path dir;

   /**
    * The wizard's deploy to a context URL that ends with a slash goes into
    * its own folder of the server's webapps, and the other web apps stay.
    */
   @Test
   void contextWithTrailingSlashKeepsOtherWebApps() throws Exception {
      Path other = Files.createDirectories(dir.resolve("webapps/other"));

      for(ServerConfig config : new ServerConfig[] {new TomcatConfig(), new SoapTomcatConfig(),
                                                     new SoapWebsphereConfig()}) {
         WizardModel model = new WizardModel();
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
