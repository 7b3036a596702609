package fendato.uql.table;

import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A table larger than one fragment is swapped out to files and read back.
 */
public class XSwappableTableTest {
   @Test
   public void swapsFragmentsOutAndReadsThemBack() {
      XSwappableTable table = new XSwappableTable(new XTableColumnCreator[] {
         XDoubleColumn.getCreator(), XStringColumn.getCreator(), null});
      int count = 10000;

      for(int i = 0; i < count; i++) {
         table.addRow(new Object[] {
            Double.valueOf(i * 0.5), i % 7 == 0 ? null : "row" + i, new Date(i)});
      }

      table.complete();

      try {
         assertEquals(3, table.swap(), "each fragment swapped out");
         assertEquals(0, table.swap(), "swapped fragments are not swapped again");

         for(int i = count - 1; i >= 0; i -= 37) {
            assertEquals(Double.valueOf(i * 0.5), table.getObject(i, 0));
            assertEquals(i % 7 == 0 ? null : "row" + i, table.getObject(i, 1));
            assertEquals(new Date(i), table.getObject(i, 2));
         }

         // read back fragments swap out again from the files written before
         assertEquals(3, table.swap());
         assertEquals("row9998", table.getObject(9998, 1));
      }
      finally {
         table.dispose();
      }
   }
}
