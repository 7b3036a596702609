package fendato.uql.util;

import static org.junit.jupiter.api.Assertions.*;

import fendato.util.Tool;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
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

   /**
    * A cell holding the end of a CDATA section is written and read back.
    */
   @Test
   void cdataEndInCellIsReadBack() throws Exception {
      XEmbeddedTable table = new XEmbeddedTable(new String[1], new Object[][] {
         {"col0"}, {"a]]>b"}});
      StringWriter out = new StringWriter();
      PrintWriter writer = new PrintWriter(out);
      table.writeXML(writer);
      writer.flush();

      XEmbeddedTable copy = new XEmbeddedTable();
      copy.parseXML(Tool.parseXML(new StringReader(out.toString())).getDocumentElement());
      assertEquals("a]]>b", copy.getObject(1, 0));
   }

   /**
    * A clone's column identifiers are its own.
    */
   @Test
   void cloneHasItsOwnIdentifiers() {
      XEmbeddedTable table = new XEmbeddedTable(new String[1], new Object[][] {{"col0"}});
      table.setColumnIdentifier(0, "a");
      ((XEmbeddedTable) table.clone()).setColumnIdentifier(0, "b");
      assertEquals("a", table.getColumnIdentifier(0));
   }
}
