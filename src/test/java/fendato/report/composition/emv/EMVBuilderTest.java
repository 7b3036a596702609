/*
 * Tests an embedded view that EMVBuilder writes from a DefaultTableLens with one header row and
 * that DiskEMV reads back from the same temporary file. The file holds the rows and an index that
 * finds the rows of a value, and a DiskEMV also runs a grouped, filtered select over them. The
 * write helper repeats the build steps and passes its indexed argument as the builder's second
 * argument. Each test closes the view in a finally block.
 */
package fendato.report.composition.emv;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.TableLens;
import fendato.report.filter.Formula;
import fendato.report.filter.SumFormula;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.jdbc.XBinaryCondition;
import fendato.uql.jdbc.XExpression;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * An embedded materialized view written from a table is read back with its rows and with an
 * index of its first column that finds the rows of a value.
 */
class EMVBuilderTest {
   @Test
   void writtenViewIsReadBackWithItsIndex() throws Exception {
      // The first row is the header, so the view holds the three data rows at indices 0 to 2.
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Qty"}, {"East", 5}, {"West", 1}, {"East", 2}});
      table.setHeaderRowCount(1);
      File file = File.createTempFile("emv", ".dat");
      // Temporary files are removed when the JVM exits.
      file.deleteOnExit();

      EMVBuilder builder = new EMVBuilder("db", 1, table);
      builder.addAll(table);
      builder.write(file);

      DiskEMV view = new DiskEMV(file);

      try {
         assertEquals(3, view.getRowCount());
         assertEquals(1, view.getIndexCount());
         assertEquals("Region", view.getColumnName(0));
         assertEquals("West", view.getRow(1)[0]);
         assertEquals(2, ((Number) view.getRow(2)[1]).intValue());

         // nextRow(from) gives the first East row at or after from: East is at rows 0 and 2, so
         // from 1 it skips West to 2, and from 3 it is past the end and returns -1.
         RowSet east = view.getIndex(0).selectWhere("East");
         assertEquals(0, east.nextRow(0));
         assertEquals(2, east.nextRow(1));
         assertEquals(-1, east.nextRow(3));
      }
      finally {
         view.close();
      }
   }

   @Test
   void fullLastBlockOfRowsIsWritten() throws Exception {
      // 128 double columns make rows of 1 KB, so 1024 rows fill the 1 MB block exactly
      Object[][] rows = new Object[1025][128];

      for(int c = 0; c < 128; c++) {
         rows[0][c] = "C" + c;

         for(int r = 1; r < rows.length; r++) {
            // Each cell holds its row number as a double, so data row 1023 holds 1024.0.
            rows[r][c] = (double) r;
         }
      }

      DiskEMV view = write(rows, 0);

      try {
         assertEquals(1024, view.getRowCount());
         assertEquals(1024.0, view.getRow(1023)[127]);
      }
      finally {
         view.close();
      }
   }

   @Test
   void lowerBoundAloneSelectsTheRowsAboveIt() throws Exception {
      DiskEMV view = write(new Object[][] {{"Qty", "Amount"}, {1, 10}, {2, 20}, {3, 30}, {4, 40}}, 1);

      try {
         // Groups by column 0 and sums column 1, keeping rows where Qty > 2 with no upper bound.
         // Only 3 and 4 pass, giving two groups under the header row at 0, so three rows in all.
         TableLens lens = view.selectGroupBy(null, new int[] {0}, new int[] {1},
            new Formula[] {new SumFormula()}, null, new XBinaryCondition(
            new XExpression(0, "Field"), new XExpression(2, "Value"), ">"), 1);

         assertEquals(3, lens.getRowCount());
         assertEquals(3, ((Number) lens.getObject(1, 0)).intValue());
         assertEquals(4, ((Number) lens.getObject(2, 0)).intValue());
      }
      finally {
         view.close();
      }
   }

   /**
    * Builds from the same lens it indexes, then opens the written file; the caller must close the
    * view.
    */
   private static DiskEMV write(Object[][] rows, int indexed) throws Exception {
      DefaultTableLens table = new DefaultTableLens(rows);
      table.setHeaderRowCount(1);
      File file = File.createTempFile("emv", ".dat");
      file.deleteOnExit();
      EMVBuilder builder = new EMVBuilder("db", indexed, table);
      builder.addAll(table);
      builder.write(file);
      return new DiskEMV(file);
   }
}
