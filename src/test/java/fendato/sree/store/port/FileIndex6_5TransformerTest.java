/*
 * Runs FileIndex6_5Transformer over a 6.5 index that holds one report named "plans/R&D" and checks
 * the folder index it writes under new/Archive/plans. The sree directory gets an empty
 * repository.xml registry. The old root gets the same index text that is also parsed into the
 * Document passed to process.
 */
package fendato.sree.store.port;

import fendato.util.Tool;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The 6.5 archive index is written as the 7.0 folder indexes.
 */
public class FileIndex6_5TransformerTest {
   /**
    * A report whose name holds an ampersand gives a folder index that parses
    * and keeps the name.
    */
   @Test
   public void writesReportNameWithAmpersand(@TempDir Path dir) throws Exception {
      Path sree = Files.createDirectories(dir.resolve("sree"));
      Path oroot = Files.createDirectories(dir.resolve("old"));
      // The new root is not created here; the transformer has to make it and its Archive subtree.
      Path nroot = dir.resolve("new");
      Files.write(sree.resolve("repository.xml"),
         "<?xml version=\"1.0\"?>\n<Registry>\n</Registry>".getBytes("UTF-8"));
      // The &amp; in the attribute and the & inside the CDATA must both come out as literal
      // ampersands in a file that still parses.
      String index = "<?xml version=\"1.0\"?><Index>" +
         "<Report name=\"plans/R&amp;D\" folder=\"false\" deleted=\"false\" path=\"f1\">" +
         "<VersionInfo version=\"1.1\" type=\"pdf\" date=\"2006/01/02 03:04:05\">" +
         "<![CDATA[first & only]]></VersionInfo></Report></Index>";
      Files.write(oroot.resolve("fileindex.xml"), index.getBytes("UTF-8"));
      Document doc = Tool.parseXML(new ByteArrayInputStream(index.getBytes("UTF-8")));

      new FileIndex6_5Transformer(sree.toString(), oroot.toString(), nroot.toString())
         .process(doc);

      // The report path plans/R&D puts its entry in folder plans, so the index is at
      // Archive/plans/fileindex.xml.
      Path file = nroot.resolve("Archive").resolve("plans").resolve("fileindex.xml");

      try(InputStream in = new FileInputStream(file.toFile())) {
         Document result = Tool.parseXML(in);
         Element archive = (Element) result.getElementsByTagName("archive").item(0);

         // The type becomes a suffix, so "R&D" with type pdf turns into "R&D.pdf"; the whole file
         // text is the failure message.
         assertEquals("R&D.pdf", archive.getAttribute("name"),
            new String(Files.readAllBytes(file), "UTF-8"));
         // The CDATA text of VersionInfo has to end up as the value of a versionInfo element.
         assertEquals("first & only", Tool.getValue(
            archive.getElementsByTagName("versionInfo").item(0)));
      }
   }
}
