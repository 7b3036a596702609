/*
 * Drives AggregatePane without showing it. The pane is given an AggregateAttr, validated against a
 * ColumnInfo and populated; its Swing components are then changed directly, and update() writes
 * them back into the attribute. Components are found with ConditionFilterPaneTest.find, by their
 * type and their order in the component tree.
 */
package fendato.report.design.binding;

import fendato.report.internal.binding.AggregateAttr;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.SourceAttr;
import fendato.uql.util.DefaultDataTypeHelper;
import fendato.uql.util.gui.XNodeTree;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AggregatePaneTest {
   /**
    * The stored path selects its column in the schema tree and is written
    * back; picking another column writes that column's path.
    */
   @Test
   void writesPathOfSelectedColumn() {
      ColumnInfo columns = new ColumnInfo("Fields");
      columns.add(new Field("Region"));
      columns.add(new Field("Sales"));
      columns.setDataTypeHelper(new DefaultDataTypeHelper());
      columns.setSourceType(SourceAttr.NORMAL);
      AggregateAttr attr = new AggregateAttr();
      // Only the last part of the stored path, Sales, is expected to be selected in the tree; the
      // table prefix is kept when the path is written back.
      attr.setProperty("xnodepath", "table.Sales");
      AggregatePane pane = new AggregatePane();
      pane.setFilterAttr(attr);
      pane.validate(columns);
      pane.populate();

      XNodeTree tree = (XNodeTree) ConditionFilterPaneTest.find(pane, XNodeTree.class, 0);
      assertEquals("Sales", tree.getSelectedNode().getName());
      assertTrue(pane.update());
      assertEquals("table.Sales", attr.getProperty("xnodepath"));

      // Selecting row 1 is expected to pick Region, and update then rewrites the path with the
      // same table prefix.
      tree.setSelectionRow(1);
      assertTrue(pane.update());
      assertEquals("table.Region", attr.getProperty("xnodepath"));
   }

   @Test
   void noneClearsStoredAggregate() {
      ColumnInfo columns = new ColumnInfo("Fields");
      columns.add(new Field("Sales"));
      columns.setDataTypeHelper(new DefaultDataTypeHelper());
      columns.setSourceType(SourceAttr.NORMAL);
      AggregateAttr attr = new AggregateAttr();
      attr.setProperty("aggregate", "sum");
      AggregatePane pane = new AggregatePane();
      pane.setFilterAttr(attr);
      pane.validate(columns);
      pane.populate();
      ((javax.swing.JComboBox) ConditionFilterPaneTest.find(pane, javax.swing.JComboBox.class, 0))
         .setSelectedItem("(none)");
      // Choosing the (none) aggregate makes update remove the aggregate property rather than store
      // that text.
      assertTrue(pane.update());
      assertNull(attr.getProperty("aggregate"));
   }
}
