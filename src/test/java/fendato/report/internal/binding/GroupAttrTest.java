package fendato.report.internal.binding;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.StyleSheet;
import fendato.report.TableLens;
import fendato.report.lens.DefaultTableLens;

import org.junit.jupiter.api.Test;

class GroupAttrTest {
   /**
    * A summary-only table grouped by region in ascending order, with no
    * aggregate formula, lists its rows in that order.
    */
   @Test
   void summaryOnlyWithoutFormulasIsInGroupOrder() {
      DefaultTableLens data = new DefaultTableLens(new Object[][] {
         {"Region", "Sales"}, {"West", 1}, {"East", 2}, {"North", 3}});
      data.setHeaderRowCount(1);
      GroupAttr attr = new GroupAttr();
      attr.addGroupRef(new BaseField("Region"));
      attr.setGroupOrder(attr.getGroup(0), new OrderInfo(OrderInfo.SORT_ASC));
      TableOption option = new TableOption();
      option.setSummaryOnly(true);

      TableLens table = attr.createFilter(data, new StyleSheet(), option);

      assertEquals("East", table.getObject(1, 0));
      assertEquals("North", table.getObject(2, 0));
      assertEquals("West", table.getObject(3, 0));
   }

   /**
    * A group added without an order takes the default ascending order, so
    * unsorted rows of one region fall into one group.
    */
   @Test
   void groupWithoutOrderSortsItsRows() {
      DefaultTableLens data = new DefaultTableLens(new Object[][] {
         {"Region", "Sales"}, {"West", 1}, {"East", 2}, {"West", 3}});
      data.setHeaderRowCount(1);
      GroupAttr attr = new GroupAttr();
      attr.addGroupRef(new BaseField("Region"));
      TableOption option = new TableOption();
      option.setSummaryOnly(true);

      TableLens table = attr.createFilter(data, new StyleSheet(), option);

      assertEquals("East", table.getObject(1, 0));
      assertEquals("West", table.getObject(2, 0));
   }
}
