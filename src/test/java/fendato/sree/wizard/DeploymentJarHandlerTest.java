package fendato.sree.wizard;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeploymentJarHandlerTest {
   @TempDir
   Path dir;

   /**
    * An entry supplied under a name written with backslashes replaces the
    * old war's entry, and the rest of the old war is still copied.
    */
   @Test
   void suppliedEntryWithBackslashesKeepsTheRestOfTheWar() throws Exception {
      File war = dir.resolve("old.war").toFile();

      try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
         for(String name : new String[] {"WEB-INF/web.xml", "index.html"}) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(name.getBytes("UTF-8"));
         }
      }

      Path webXml = Files.writeString(dir.resolve("web.xml"), "<web-app/>");
      Hashtable map = new Hashtable();
      map.put(webXml.toString(), "WEB-INF\\web.xml");
      File made = dir.resolve("new.war").toFile();

      assertTrue(new DeploymentJarHandler().makeJar(made.getPath(), map, new Vector(), war));

      try(JarFile jar = new JarFile(made)) {
         assertEquals(10, jar.getEntry("WEB-INF/web.xml").getSize());
         assertNotNull(jar.getEntry("index.html"));
      }
   }

   /**
    * A supplied file that can't be read makes no war: the war would lack it.
    */
   @Test
   void missingSuppliedFileIsNotReportedMade() throws Exception {
      Hashtable map = new Hashtable();
      map.put(dir.resolve("gone.xml").toString(), "WEB-INF/classes/gone.xml");
      File made = dir.resolve("new.war").toFile();

      assertFalse(new DeploymentJarHandler().makeJar(made.getPath(), map, new Vector(), null));
   }
}
