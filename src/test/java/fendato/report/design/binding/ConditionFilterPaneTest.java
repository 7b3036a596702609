/*
 * Builds a ConditionFilterPane over a two-field ColumnInfo and enters a condition through its
 * first combo box, its first text field and its Append button. It then checks that update() writes
 * the condition to a ConditionAttr whose createFilter keeps only the matching rows. The static
 * collect and find helpers are package visible, so AggregatePaneTest uses them too.
 */
package fendato.report.design.binding;

import fendato.report.TableLens;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.ConditionAttr;
import fendato.report.internal.binding.Field;
import fendato.report.lens.DefaultTableLens;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.*;

class ConditionFilterPaneTest {
   /**
    * Adds every descendant of cont that is an instance of type to list, depth first and in
    * component order; cont itself is not checked.
    */
   static void collect(Container cont, Class type, List list) {
      for(Component comp : cont.getComponents()) {
         if(type.isInstance(comp)) {
            list.add(comp);
         }

         if(comp instanceof Container) {
            collect((Container) comp, type, list);
         }
      }
   }

   /**
    * Returns the idx-th match in that order, and throws IndexOutOfBoundsException when fewer
    * components match.
    */
   static Object find(Container cont, Class type, int idx) {
      List list = new ArrayList();
      collect(cont, type, list);
      return list.get(idx);
   }

   /**
    * A condition entered in the pane (Region equal to West) is written to
    * the condition attribute, whose filter then keeps the West rows.
    */
   @Test
   void appliesEnteredCondition() {
      ColumnInfo columns = new ColumnInfo("Fields");
      columns.add(new Field("Region"));
      columns.add(new Field("Sales"));
      ConditionAttr attr = new ConditionAttr();
      ConditionFilterPane pane = new ConditionFilterPane();
      pane.setFilterAttr(attr);
      pane.validate(columns);
      pane.populate();

      // The first combo box is the column chooser; it lists both fields, and index 0 picks Region.
      JComboBox columnCB = (JComboBox) find(pane, JComboBox.class, 0);
      assertEquals(2, columnCB.getItemCount());
      columnCB.setSelectedIndex(0);
      ((JTextField) find(pane, JTextField.class, 0)).setText("West");
      List buttons = new ArrayList();
      collect(pane, JButton.class, buttons);
      JButton append = (JButton) buttons.stream()
         .filter(b -> "Append".equals(((JButton) b).getText())).findFirst().get();
      // Append is found by its text and is expected to be enabled once a column and a value are
      // set.
      assertTrue(append.isEnabled());
      append.doClick();
      // update returns true once the appended condition is stored in attr.
      assertTrue(pane.update());

      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Sales"}, {"East", 10}, {"West", 20}, {"West", 5}});
      // With one header row, the filter keeps the header and the two West rows: 3 rows, with sales
      // 20 and 5 in rows 1 and 2.
      table.setHeaderRowCount(1);
      TableLens filter = attr.createFilter(table, null);
      assertEquals(3, filter.getRowCount());
      assertEquals(20, filter.getObject(1, 1));
      assertEquals(5, filter.getObject(2, 1));
   }
}
