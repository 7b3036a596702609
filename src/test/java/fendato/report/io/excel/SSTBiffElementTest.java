/*
 * Checks the shared string table record. addContent hands out indexes and gives a duplicate string
 * its first index. A string too long for one record goes on in a CONTINUE record, and
 * getBinaryLength matches the bytes written. The BIFF version is static state, so the first test's
 * switch to BIFF8 is undone after each test.
 */
package fendato.report.io.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SSTBiffElementTest {
   @AfterEach
   void resetVersion() {
      // Without this reset, the BIFF8 setting would leak into every later test that writes BIFF
      // records in the same JVM.
      BiffConstants.setVersion(BiffConstants.BIFF5);
   }

   @Test
   void longStringIsContinuedInTheNextRecord() throws Exception {
      BiffConstants.setVersion(BiffConstants.BIFF8);
      SSTBiffElement sst = new SSTBiffElement();
      StringBuilder longText = new StringBuilder();

      // By the expected sum below, the 5000 characters take 10000 bytes, more than one record may
      // hold, which forces the CONTINUE record.
      for(int i = 0; i < 5000; i++) {
         longText.append((char) ('a' + i % 26));
      }

      assertEquals(0, sst.addContent("ab"));
      assertEquals(1, sst.addContent(longText.toString()));
      // Adding "ab" again adds no entry and returns the index it got first.
      assertEquals(0, sst.addContent("ab"));

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      sst.write(new DataOutputStream(bytes));
      // The length reported before writing must agree with the bytes actually written, or records
      // placed after this one would be misplaced.
      assertEquals(bytes.size(), sst.getBinaryLength());

      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      List<Integer> types = new ArrayList<>();
      int body = 0;

      // Walks the output record by record: a 2-byte type and 2-byte length, then the body is
      // skipped and its length summed.
      while(in.available() > 0) {
         types.add(in.readUnsignedShort());
         int len = in.readUnsignedShort();

         // Every record, the continuation included, must fit the version's maximum length.
         assertTrue(len <= BiffConstants.getMaxRecordLength(), "record too long: " + len);
         body += len;
         in.skipBytes(len);
      }

      // SST then CONTINUE; counts (8), "ab" (3 + 4), the long string (3 + 10000) and the
      // option flag repeated where the string goes on in the CONTINUE record (1)
      assertEquals(List.of(252, 60), types);
      assertEquals(8 + 7 + 10003 + 1, body);
   }

   @Test
   void emptyStringTakesItsHeaderInTheRecordLength() throws Exception {
      SSTBiffElement sst = new SSTBiffElement();
      sst.addContent("ab");
      sst.addContent("");

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      sst.write(new DataOutputStream(bytes));
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

      // counts (8), "ab" (3 + 4) and the empty string's header (3)
      assertEquals(252, in.readUnsignedShort());
      assertEquals(8 + 7 + 3, in.readUnsignedShort());
      // The 4-byte record header plus the 18-byte body: nothing follows the one SST record.
      assertEquals(4 + 8 + 7 + 3, bytes.size());
   }
}
