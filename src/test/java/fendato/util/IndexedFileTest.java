/*
 * Adds a small record and a 600000-byte record, completes the file, and reads record 1 back whole.
 * dispose runs in finally even when an assertion fails.
 */
package fendato.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IndexedFileTest {
   @Test
   void readsRecordLargerThanBlock() throws Exception {
      IndexedFile file = new IndexedFile("test");
      file.create();

      try {
         file.addRecord("small");
         file.addRecord(new byte[600000]);
         file.complete();
         assertEquals(600000, ((byte[]) file.getRecord(1)).length);
      }
      finally {
         file.dispose();
      }
   }
}
