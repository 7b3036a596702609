/*
 * Builds a minimal sree home holding a sree.properties and an empty registry. It fills a
 * WizardModel with that home, a WAR path, the servlet URL and the context, then has DeployManager
 * write the WAR. Finally it opens the WAR as a jar to read web.xml and the packed sree.properties.
 */
package fendato.sree.wizard;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployManagerTest {
   @TempDir
   Path dir;

   /**
    * The wizard's WAR holds a web.xml that mounts the servlet repository
    * under the URL chosen, and the server's settings of the sree home with
    * the registry moved into the WAR.
    */
   @Test
   void makesAWarOfTheRepository() throws Exception {
      File home = dir.resolve("home").toFile();
      home.mkdirs();

      try(FileWriter out = new FileWriter(new File(home, "sree.properties"))) {
         // The registry path is given relative to the home through $(sree.home), and format.date
         // is a marker value that must come out unchanged in the WAR.
         out.write("replet.repository.file=$(sree.home)/repository.xml\nformat.date=yyyy-MM-dd\n");
      }

      try(FileWriter out = new FileWriter(new File(home, "repository.xml"))) {
         out.write("<Registry></Registry>\n");
      }

      String userHome = System.getProperty("user.home");
      File war = dir.resolve("sree.war").toFile();
      WizardModel model = new WizardModel();

      model.setSreeHome(home.getPath());
      model.setWarName(war.getPath());
      model.setURL("/Replets");
      model.setContextURL("/sree");
      model.config();
      // user.home points at the temporary folder while the WAR is made and is restored in finally,
      // so any file the run reads or writes under the user's home is inside the temporary folder.
      System.setProperty("user.home", dir.toString());

      try {
         assertTrue(new DeployManager(model).makeWar());
      }
      finally {
         System.setProperty("user.home", userHome);
      }

      // The WAR is read as an ordinary jar, with each entry looked up by its path inside the
      // archive.
      try(JarFile jar = new JarFile(war)) {
         String web;

         try(InputStream in = jar.getInputStream(jar.getEntry("WEB-INF/web.xml"))) {
            web = new String(in.readAllBytes(), StandardCharsets.UTF_8);
         }

         assertTrue(web.contains("<servlet-class>fendato.sree.web.ServletRepository"), web);
         assertTrue(web.contains("<url-pattern>/Replets</url-pattern>"), web);

         Properties props = new Properties();

         try(InputStream in = jar.getInputStream(
            jar.getEntry("WEB-INF/classes/sree.properties")))
         {
            props.load(in);
         }

         assertEquals("yyyy-MM-dd", props.getProperty("format.date"));
         assertNotNull(jar.getEntry("WEB-INF/classes/repository.xml"));
      }
   }
}
