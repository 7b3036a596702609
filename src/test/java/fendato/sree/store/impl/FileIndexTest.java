package fendato.sree.store.impl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The index of an archive folder.
 */
public class FileIndexTest {
   /**
    * An index file cut short is not taken as an empty index, so the archive
    * does not write over the entries it holds.
    */
   @Test
   public void truncatedIndexIsNotReady(@TempDir Path dir) throws Exception {
      String text = "<?xml version=\"1.0\"?>\n<index>\n<Version>7.0</Version>\n" +
         "<archive name=\"a.pdf\" folder=\"false\">";
      Files.write(dir.resolve(FileIndex.FILE_INDEX), text.getBytes("UTF-8"));
      FileIndex index = new FileIndex(dir.toFile());

      assertFalse(index.isReady());
      assertFalse(index.init());
      assertEquals(text, new String(Files.readAllBytes(dir.resolve(FileIndex.FILE_INDEX)),
         "UTF-8"));
   }

   /**
    * A saved index is read back.
    */
   @Test
   public void savedIndexIsReady(@TempDir Path dir) throws Exception {
      FileIndex index = new FileIndex(dir.toFile());

      assertTrue(index.init());
      index.addFile("a.pdf");
      index.save();

      FileIndex index2 = new FileIndex(dir.toFile());

      assertTrue(index2.isReady());
      assertTrue(index2.isFile("a.pdf"));
   }
}
