/*
 * Builds two project homes, old and new, each with an empty sree.properties and a registry holding
 * one template replet named after its folder and pointing to a.srt, which exists only in old.
 * After initEnv on the new project, mergeRepletRegistry of old must leave the replet old
 * registered there with its class and template, and copy a.srt into the new home. The key ring
 * home is restored afterwards.
 */
package fendato.sree.design.ide;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.RepletRegistry;
import fendato.util.KeyRing;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SRProject2Test {
   @TempDir
   Path dir;

   /**
    * Merging an old project into a project with a registry of its own
    * registers the old project's replets there, with their classes and
    * templates, and copies the templates.
    */
   @Test
   void mergeRegistersTheOldProjectsReplets() throws Exception {
      String key = KeyRing.getKey().getHome();
      Path old = Files.createDirectories(dir.resolve("old"));
      Path prj = Files.createDirectories(dir.resolve("new"));
      Files.writeString(old.resolve("a.srt"), "report");

      for(Path home : new Path[] {old, prj}) {
         Files.writeString(home.resolve("sree.properties"), "");
         Files.writeString(home.resolve("repository.xml"), "<Registry><Replet name=\"" +
            home.getFileName() + "\" class=\"" + RepletRegistry.TEMPLATE_REPLET +
            "\" template=\"a.srt\"/></Registry>");
      }

      try {
         SRProject2.initEnv(prj.toString());
         new SRProject2(prj.toString()).mergeRepletRegistry(old.toString());
         RepletRegistry registry = RepletRegistry.getRegistry();

         assertEquals(RepletRegistry.TEMPLATE_REPLET, registry.getRepletClass("old"));
         assertEquals("a.srt", registry.getTemplate("old"));
         assertTrue(Files.isRegularFile(prj.resolve("a.srt")));
      }
      finally {
         KeyRing.setDefaultKey(key);
      }
   }
}
