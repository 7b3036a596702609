package fendato.uql.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class XEmbeddedTableTest {
   /**
    * The edits of a worksheet's embedded table: a column inserted before
    * another shifts it right, a row goes where it is put, the row count
    * drops or adds rows, and a type change converts the data rows (not the
    * header), a value that doesn't convert becoming null.
    */
   @Test
   void edits() {
      XEmbeddedTable table = new XEmbeddedTable(new String[2], new Object[][] {
         {"col0", "col1"}, {"1", "2020-01-31"}, {"x", "bad"}});

      table.insertCol(1);
      table.setObject(0, 1, "new");
      assertEquals(3, table.getColCount());
      assertEquals("col1", table.getObject(0, 2));
      assertEquals("2020-01-31", table.getObject(1, 2));
      assertNull(table.getObject(1, 1));

      table.setDataType(0, "integer", null);
      assertEquals(Integer.valueOf(1), table.getObject(1, 0));
      assertNull(table.getObject(2, 0));
      assertEquals("col0", table.getObject(0, 0));
      assertEquals(Integer.class, table.getColType(0));

      table.setDataType(2, "date", new SimpleDateFormat("yyyy-MM-dd"));
      assertEquals(java.sql.Date.valueOf("2020-01-31"), table.getObject(1, 2));

      table.insertRow(1);
      assertEquals(4, table.getRowCount());
      assertNull(table.getObject(1, 0));
      assertEquals(Integer.valueOf(1), table.getObject(2, 0));

      table.setRowCount(2);
      assertEquals(2, table.getRowCount());
      table.setRowCount(3);
      assertNull(table.getObject(2, 2));
   }
}
