/*
 * Checks a paged table that is filled on another thread while it is read. It then joins three
 * tables with ConcatTableLens and checks their rows, their single header and the base row indexes.
 */
package fendato.report.internal.table;

import fendato.report.lens.DefaultTableLens;
import fendato.report.lens.PagedTableLens;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The tables of burst report partitions: a partition filled row by row
 * and read as it fills, partitions merged one after the other.
 */
class ConcatTableLensTest {
   /**
    * Builds a one-column table with a "Region" header row and one data row per value.
    */
   static DefaultTableLens part(Object... vals) {
      Object[][] data = new Object[vals.length + 1][];
      data[0] = new Object[] {"Region"};

      for(int i = 0; i < vals.length; i++) {
         data[i + 1] = new Object[] {vals[i]};
      }

      DefaultTableLens table = new DefaultTableLens(data);
      table.setHeaderRowCount(1);
      return table;
   }

   @Test
   void pagedPartitionsConcatenated() throws Exception {
      // The override gives the paged table one header row.
      PagedTableLens paged = new PagedTableLens() {
         public int getHeaderRowCount() {
            return 1;
         }
      };
      paged.setColCount(1);
      paged.addRow(new Object[] {"Region"});
      Thread filler = new Thread(() -> {
         paged.addRow(new Object[] {"East"});
         paged.complete();
      });
      filler.start();
      // waits for the row being added
      assertTrue(paged.moreRows(1));
      // Joining makes sure complete() has run, so moreRows(2) is false and the row count is final
      // at 2.
      filler.join();
      assertFalse(paged.moreRows(2));
      assertEquals(2, paged.getRowCount());

      ConcatTableLens all = new ConcatTableLens(part("North"), part("West", "South"));
      all.addTable(paged);
      // Five rows: the header once, then North, West, South and East; the header rows of the
      // second and third tables are not repeated.
      assertEquals(5, all.getRowCount());
      assertEquals("Region", all.getObject(0, 0));
      assertEquals("North", all.getObject(1, 0));
      assertEquals("South", all.getObject(3, 0));
      assertEquals("East", all.getObject(4, 0));
      assertFalse(all.moreRows(5));
      assertEquals(1, all.getBaseRowIndex(1));
      // Row 1 comes from the first table and maps to its row 1; row 2, West, comes from the second
      // table and gives -1.
      assertEquals(-1, all.getBaseRowIndex(2));
   }
}
