package fendato.report.lens.xnode;

import fendato.report.TableLens;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.XTableTableNode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class XNodeTableLensTest {
   /**
    * A query result node read as a table: the header row names the columns,
    * the rows come as they are asked for; an output type gives the header
    * row of its columns only.
    */
   @Test
   void resultAndOutputTypeAsTables() {
      DefaultTableLens data = new DefaultTableLens(new Object[][] {
         {"Region", "Sales"}, {"East", 10}, {"West", 20}});
      data.setHeaderRowCount(1);
      TableLens table = new XNodeTableLens(new XTableTableNode(data));

      assertEquals("Sales", table.getObject(0, 1));
      assertTrue(table.moreRows(2));
      assertEquals(20, table.getObject(2, 1));
      assertFalse(table.moreRows(3));
      assertEquals(3, table.getRowCount());
      assertEquals("Region", table.getColumnIdentifier(0));

      XTypeNode type = new XTypeNode("query");
      type.addChild(XSchema.createPrimitiveType("Region", XSchema.STRING));
      type.addChild(XSchema.createPrimitiveType("Sales", XSchema.INTEGER));
      TableLens meta = new XNodeTableLens(type);

      assertEquals(1, meta.getRowCount());
      assertEquals("Sales", meta.getObject(0, 1));
      assertEquals(Integer.class, meta.getColType(1));
   }
}
