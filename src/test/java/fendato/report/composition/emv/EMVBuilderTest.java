package fendato.report.composition.emv;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.lens.DefaultTableLens;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * An embedded materialized view written from a table is read back with its rows and with an
 * index of its first column that finds the rows of a value.
 */
class EMVBuilderTest {
   @Test
   void writtenViewIsReadBackWithItsIndex() throws Exception {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Qty"}, {"East", 5}, {"West", 1}, {"East", 2}});
      table.setHeaderRowCount(1);
      File file = File.createTempFile("emv", ".dat");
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

         RowSet east = view.getIndex(0).selectWhere("East");
         assertEquals(0, east.nextRow(0));
         assertEquals(2, east.nextRow(1));
         assertEquals(-1, east.nextRow(3));
      }
      finally {
         view.close();
      }
   }
}
