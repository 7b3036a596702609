/*
 * Checks Security6_5Transformer on an acl.xml in a temp directory. A resource with the
 * sree_archive_ prefix is renamed under Archive/ with its attributes kept, and any other resource
 * stays as it was. The untouched original is copied to acl.xml.old. A directory without acl.xml is
 * left without one.
 */
package fendato.sree.store.port;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The 6.5 acl.xml is backed up and its archive resources are renamed to the
 * 7.0 archive folder.
 */
public class Security6_5TransformerTest {
   @Test
   public void renamesArchiveResources(@TempDir Path dir) throws Exception {
      // "sree_archive_sales/q1" must become "Archive/sales/q1", while "reports/a" lacks the prefix
      // and must keep its name.
      String acl = "<Registry><Resource name=\"sree_archive_sales/q1\" r.users=\"joe\"/>" +
         "<Resource name=\"reports/a\"/></Registry>";
      Files.write(dir.resolve("acl.xml"), acl.getBytes("UTF-8"));

      new Security6_5Transformer(dir.toString()).process();

      String text = new String(Files.readAllBytes(dir.resolve("acl.xml")), "UTF-8");
      assertTrue(text.contains("name=\"Archive/sales/q1\""), text);
      assertTrue(text.contains("r.users=\"joe\""), text);
      assertTrue(text.contains("name=\"reports/a\""), text);
      // The backup holds exactly the text written before process() ran.
      assertEquals(acl, new String(Files.readAllBytes(dir.resolve("acl.xml.old")), "UTF-8"));
   }

   @Test
   public void leavesMissingFileAlone(@TempDir Path dir) throws Exception {
      // With no acl.xml present, process() must complete without creating one.
      new Security6_5Transformer(dir.toString()).process();
      assertFalse(new File(dir.toFile(), "acl.xml").exists());
   }
}
