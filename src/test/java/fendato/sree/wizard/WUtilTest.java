package fendato.sree.wizard;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WUtilTest {
   @TempDir
   Path dir;

   /**
    * An archive that lists a folder before the files in it unzips with the
    * folder made and the files in it.
    */
   @Test
   void unzipsAFolderEntryAndTheFilesInIt() throws Exception {
      File zip = dir.resolve("a.zip").toFile();

      try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
         out.putNextEntry(new ZipEntry("docs/"));
         out.putNextEntry(new ZipEntry("docs/a.txt"));
         out.write("text".getBytes("UTF-8"));
      }

      Path to = Files.createDirectories(dir.resolve("out"));
      WUtil.unzip(zip.getPath(), to.toString());

      assertEquals("text", Files.readString(to.resolve("docs/a.txt")));
   }

   /**
    * The files of a folder asked for second are those of that folder alone.
    */
   @Test
   void filesOfASecondFolderAreItsOwn() throws Exception {
      Path one = Files.createDirectories(dir.resolve("one"));
      Path two = Files.createDirectories(dir.resolve("two"));
      Files.writeString(one.resolve("a.txt"), "a");
      Files.writeString(two.resolve("b.txt"), "b");
      WUtil.getFiles(one.toFile());
      Vector files = WUtil.getFiles(two.toFile());

      assertEquals(1, files.size(), files.toString());
      assertEquals(two.resolve("b.txt").toFile(), files.get(0));
   }

   /**
    * The name of a class compiled from code with a lambda is read from its
    * class file.
    */
   @Test
   void readsTheNameOfAClassWithALambda() throws Exception {
      Supplier<String> lambda = () -> "x";
      File file = Paths.get(WUtilTest.class.getResource("WUtilTest.class").toURI()).toFile();

      assertEquals("x", lambda.get());
      assertEquals("fendato/sree/wizard/WUtilTest.class", WUtil.getClassName(file));
   }

   /**
    * Writing to a file that can't be written reports the failure.
    */
   @Test
   void writingToAFolderFails() throws Exception {
      assertFalse(WUtil.writeStrToFile("text", dir.toFile()));
   }
}
