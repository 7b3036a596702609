/*
 * Runs Trash6_5Transformer on a 6.5 index whose report "sales" has two deleted versions, 1.1 and
 * 1.2. The 7.0 trash index already holds version 1.1 of Archive/sales.pdf. The test then reads
 * trashindex.xml to check that 1.2 was added and 1.1 kept.
 */
package fendato.sree.store.port;

import fendato.util.Tool;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The deleted versions of the 6.5 index go to the 7.0 trash index.
 */
public class Trash6_5TransformerTest {
   /**
    * A version already in the trash does not keep the later deleted versions
    * of the same report out of it.
    */
   @Test
   public void addsLaterVersionsAfterOneInTrash(@TempDir Path dir) throws Exception {
      Path oroot = Files.createDirectories(dir.resolve("old"));
      Path nroot = Files.createDirectories(dir.resolve("new"));
      // The trash already lists 1.1, so the transformer meets an existing entry before it reaches
      // 1.2.
      Files.write(nroot.resolve("trashindex.xml"), ("<?xml version=\"1.0\"?>\n<trashcan>" +
         "<archive path=\"Archive/sales.pdf\" folder=\"false\" version=\"1.1\"/>" +
         "</trashcan>").getBytes("UTF-8"));
      String index = "<?xml version=\"1.0\"?><Index>" +
         "<Report name=\"sales\" folder=\"false\" deleted=\"false\" path=\"f1\">" +
         "<VersionInfo version=\"1.1\" type=\"pdf\" deleted=\"true\" date=\"2006/01/02 03:04:05\"/>" +
         "<VersionInfo version=\"1.2\" type=\"pdf\" deleted=\"true\" date=\"2006/01/03 03:04:05\"/>" +
         "</Report></Index>";
      Document doc = Tool.parseXML(new ByteArrayInputStream(index.getBytes("UTF-8")));

      // The old root stays empty; only the parsed document and the trash file in the new root feed
      // the transformer.
      new Trash6_5Transformer(oroot.toString(), nroot.toString()).process(doc);

      String text = new String(Files.readAllBytes(nroot.resolve("trashindex.xml")), "UTF-8");
      // 1.1 must still be listed, and 1.2 must appear beside it.
      assertTrue(text.contains("version=\"1.1\""), text);
      assertTrue(text.contains("version=\"1.2\""), text);
   }
}
