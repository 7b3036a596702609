package fendato.sree.web.portal;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortalStyleTest {
   @TempDir
   Path home;

   /**
    * The style main reads the portal style of portal_repository.xml, whose
    * skin names the icon, toolbar, tree and list styles of PortalSkins.xml,
    * and prints it back with the styles found there.
    */
   @Test
   void mainPrintsTheStyleWithItsSkin() throws Exception {
      Path out = home.resolve("out.txt");
      Process proc = new ProcessBuilder(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-Dsree.home=" + home, "-cp", System.getProperty("java.class.path"),
         PortalStyle.class.getName())
         .directory(home.toFile()).redirectErrorStream(true)
         .redirectOutput(out.toFile()).start();
      assertTrue(proc.waitFor(60, TimeUnit.SECONDS));
      String text = Files.readString(out);

      assertTrue(text.contains("<TitleText><![CDATA[Report Portal]]></TitleText>"), text);
      assertTrue(text.contains("<PortalSkin Name=\"standard\">"), text);

      for(String tag : new String[] {"SkinIcon", "SkinToolbar", "SkinTree", "SkinList"}) {
         assertTrue(text.contains("<" + tag + " Style=\"standard\""), text);
      }

      assertFalse(text.contains("Exception"), text);
   }
}
