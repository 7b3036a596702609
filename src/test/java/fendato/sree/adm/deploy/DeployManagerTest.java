package fendato.sree.adm.deploy;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.SreeEnv;
import fendato.util.KeyRing;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployManagerTest {
   @TempDir
   Path dir;

   /**
    * The Enterprise Manager's WAR of the replets holds the home's settings
    * and registry, where a file that the settings name doesn't exist yet.
    */
   @Test
   void makesAWarWithoutAMissingFile() throws Exception {
      File home = dir.resolve("home").toFile();
      home.mkdirs();

      try(FileWriter out = new FileWriter(new File(home, "sree.properties"))) {
         out.write("replet.repository.file=$(sree.home)/repository.xml\n" +
                   "security.acl.file=" + new File(home, "acl.xml") + "\n");
      }

      try(FileWriter out = new FileWriter(new File(home, "repository.xml"))) {
         out.write("<Registry></Registry>\n");
      }

      String userHome = System.getProperty("user.home");
      File war = dir.resolve("sree.war").toFile();
      DeployModel model = new DeployModel();

      model.setSreeHome(home.getPath());
      model.setWarName(war.getPath());
      model.config();
      System.setProperty("user.home", dir.toString());

      try {
         assertTrue(new DeployManager(model).makeWar());
      }
      finally {
         System.setProperty("user.home", userHome);
      }

      try(JarFile jar = new JarFile(war)) {
         assertNotNull(jar.getEntry("WEB-INF/classes/sree.properties"));
         assertNotNull(jar.getEntry("WEB-INF/classes/repository.xml"));
         assertNull(jar.getEntry("WEB-INF/classes/acl.xml"));
      }
   }

   /**
    * The deployment's settings take a context name with no slash as that
    * context.
    */
   @Test
   void deploymentContextWithoutASlash() {
      KeyRing.setDefaultKey(dir.toString());
      SreeEnv.setProperty("application.url", "sree");
      DeploymentModel model = new DeploymentModel();
      model.setSreeHome(dir.toString());
      model.config();
      assertEquals("/sree/Guide",
                   model.getProperties().getProperty("replet.repository.servlet"));
   }

   /**
    * An application URL with its scheme and host gives its path as the
    * context of the deployment.
    */
   @Test
   void contextOfAFullApplicationURL() {
      SreeEnv.setProperty("application.url", "http://host:8080/sree");
      assertEquals("/sree", new DeploymentModel().getContextURL());
      assertEquals("/sree", new DeployModel().getContextURL());
      SreeEnv.setProperty("application.url", "/sree");
   }

   /**
    * The deployment's WAR is neither made nor reported made when collecting
    * its files fails: here the class path has no web app's web_default.xml.
    */
   @Test
   void deploymentWarFailsWithAFailedStep() throws Exception {
      KeyRing.setDefaultKey(dir.toString());
      DeploymentModel model = new DeploymentModel();
      model.setSreeHome(dir.toString());
      model.setWarName(dir.resolve("all.war").toString());
      assertFalse(new DeploymentManager(model).makeWar());
      assertFalse(dir.resolve("all.war").toFile().exists());
   }
}
