/*
 * Writes a composite archive entry holding two versions of one report path as XML, then parses
 * that XML into a new entry of the same path. The test then checks the count, order, version and
 * versioned flag of the sub-entries read back.
 */
package fendato.sree;

import static org.junit.jupiter.api.Assertions.*;

import fendato.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CompositeArchiveEntryTest {
   /**
    * The versions of an archived report, written as an entry element, are
    * read back as its sub-entries.
    */
   @Test
   void xmlKeepsTheSubEntries() throws Exception {
      ArchiveEntry[] versions = new ArchiveEntry[2];

      for(int i = 0; i < versions.length; i++) {
         versions[i] = new ArchiveEntry("Sales/Q1");
         versions[i].setVersionedArchive(true);
         versions[i].setVersion("v" + (i + 1));
      }

      CompositeArchiveEntry entry = new CompositeArchiveEntry("Sales/Q1");
      entry.setArchiveEntries(versions);
      StringWriter buf = new StringWriter();
      entry.writeXML(new PrintWriter(buf, true));

      CompositeArchiveEntry entry2 = new CompositeArchiveEntry("Sales/Q1");
      // The written text is encoded as UTF-8 and parsed into a DOM, and its root element is what
      // parseXML reads.
      entry2.parseXML(Tool.parseXML(new ByteArrayInputStream(
         buf.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement());
      ArchiveEntry[] versions2 = entry2.getArchiveEntries();

      assertEquals(2, versions2.length);
      // Index 1 holding "v2" shows that the versions come back in the order they were written.
      assertEquals("v2", versions2[1].getVersion());
      assertTrue(versions2[1].isVersionedArchive());
   }
}
