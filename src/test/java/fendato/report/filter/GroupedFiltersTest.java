package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.Condition;
import fendato.util.Tool;
import org.junit.jupiter.api.Test;

import java.util.GregorianCalendar;

import static fendato.report.filter.TableFilterTest.col;
import static fendato.report.filter.TableFilterTest.sales;
import static org.junit.jupiter.api.Assertions.*;

class GroupedFiltersTest {
   static GroupFilter regions() {
      GroupFilter group = new GroupFilter(new SortFilter(sales(), new int[] {0}),
         new int[][] {{0}}, new int[] {2}, new Formula[] {new SumFormula()},
         new Formula[] {new SumFormula()});
      group.setGrandLabel("Total");
      return group;
   }

   /**
    * A grouped binding's visible columns and sorting, chained as the column
    * selection chains them: the columns are kept and reordered, then the
    * detail rows are sorted within their groups; groups and summaries stay.
    */
   @Test
   void projectAndSortGroupedTable() {
      GroupFilter group = regions();
      // Sales, Region: the group column moves to the right
      GroupedColumnMapFilter map = new GroupedColumnMapFilter(group, new int[] {2, 0});
      GroupedSortFilter sort = new GroupedSortFilter(map);
      sort.setSortInfo(0, false);

      // header, East 10 15 30, East sum, West 20 5, West sum, grand
      assertArrayEquals(new Object[] {"Sales", 30, 15, 10, 55.0, 20, 5, 25.0, 80.0},
                        col(sort, 0));
      assertEquals(0, sort.getGroupColLevel(1));
      assertEquals(-1, sort.getGroupColLevel(0));
      assertTrue(sort.isSummaryCol(0));
      assertEquals(1, sort.getGroupColumns(0));
      assertTrue(sort.isSummaryRow(4));
      assertEquals(5, sort.getGroupFirstRow(6, 0));
      assertEquals(0, sort.getGroupLevel0(1));
      assertEquals(-1, sort.getGroupLevel0(2));
      assertEquals(0, sort.firstSummaryColumn());
      // the sorted details keep their own rows of the base table
      assertEquals(2, sort.getBaseRowIndex(1));
   }

   /**
    * A group value shown in place (first detail row of its group) stays at
    * that position when the rows under it are sorted.
    */
   @Test
   void groupValueInPlaceStaysAtGroupStart() {
      GroupFilter group = regions();
      group.setGroupHeaderStyle(GroupedTable.GROUP_HEADER_IN_PLACE);
      GroupedSortFilter sort = new GroupedSortFilter(group);
      sort.setSortInfo(2, false);

      assertArrayEquals(new Object[] {"Region", "East", null, null, "East", "West", null,
                                      "West", null}, col(sort, 0));
      assertArrayEquals(new Object[] {"Product", "B", "A", "A"},
                        java.util.Arrays.copyOf(col(sort, 1), 4));
   }

   /**
    * A crosstab sorted by its total column: the column header row and the
    * total row stay.
    */
   @Test
   void crosstabSortedByTotal() {
      CrossTabFilter cross = new CrossTabFilter(sales(), 1, 0, 2, new SumFormula());
      // Product | East | West | Total: A 25 5 30, B 30 20 50, total 80
      CrossTabSortFilter sort = new CrossTabSortFilter(cross, 3, false);

      assertArrayEquals(new Object[] {"Product", "B", "A", "Total"}, col(sort, 0));
      assertArrayEquals(new Object[] {"Total", 50.0, 30.0, 80.0}, col(sort, 3));
      assertEquals(2, sort.getBaseRowIndex(1));
   }

   /**
    * The default comparer sorts names as the server lists do: null first,
    * numbers by value, text by its characters.
    */
   @Test
   void defaultComparerOrder() {
      Object[] vals = {"b", null, "a"};
      Tool.qsort(vals, 0, vals.length - 1, true, new DefaultComparer());
      assertArrayEquals(new Object[] {null, "a", "b"}, vals);

      Object[] nums = {10, 9, 100};
      Tool.qsort(nums, 0, nums.length - 1, false, new DefaultComparer());
      assertArrayEquals(new Object[] {100, 10, 9}, nums);
   }

   /**
    * Dates grouped by month, as a group order with a month interval says:
    * two days of one month are one group.
    */
   @Test
   void groupOrderByMonth() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Date", "Amount"},
         {new GregorianCalendar(2026, 0, 5).getTime(), 10},
         {new GregorianCalendar(2026, 1, 3).getTime(), 7},
         {new GregorianCalendar(2026, 0, 20).getTime(), 5}});
      table.setHeaderRowCount(1);
      GroupFilter group = new GroupFilter(new SortFilter(table, new int[] {0}),
         new int[][] {{0}}, new int[] {1}, new Formula[] {new SumFormula()},
         new Formula[] {new SumFormula()});
      SortOrder month = new SortOrder(SortOrder.SORT_ASC);
      month.setInterval(1, 3);
      group.setGroupOrder(new int[] {0}, month);

      // header, two January days, January sum, February day, February sum, grand
      assertEquals(7, group.getRowCount());
      assertEquals(15.0, group.getObject(3, 1));
      assertEquals(7.0, group.getObject(5, 1));
      assertEquals(22.0, group.getObject(6, 1));
   }

   /**
    * The top N groups keep their group structure at their new rows, as the
    * grouping hands the filtered table on as a grouped table.
    */
   @Test
   void topNGroupsAsGroupedTable() {
      TopNFilter top = new TopNFilter(regions());
      top.setTopNInfo(0, 1, new int[] {2}, false, false);

      // header, West 20 5, West sum, grand
      assertArrayEquals(new Object[] {"Region", "West", "West", "West", null},
                        col(top, 0));
      assertEquals(1, top.getGroupFirstRow(2, 0));
      assertEquals(3, top.getGroupLastRow(1, 0));
      assertTrue(top.isSummaryRow(3));
      assertEquals(0, top.getSummaryLevel(3));
      assertEquals(0, top.getGroupLevel0(1));
      assertEquals(2, top.firstSummaryColumn());
   }

   /**
    * A group column's sort order: named groups come first in a descending
    * order too, and day periods before 1970 are not merged with later days.
    */
   @Test
   void sortOrderNamedGroupsFirstAndDaysBeforeEpoch() {
      SortOrder desc = new SortOrder(SortOrder.SORT_DESC);
      Condition west = new Condition();
      west.addValue("West");
      desc.addGroupName("Main");
      desc.addGroupCondition("Main", "Region", west);
      assertTrue(desc.compare("West", "East") < 0);

      SortOrder days = new SortOrder(SortOrder.SORT_ASC);
      days.setInterval(2, 1);
      assertTrue(days.compare(new GregorianCalendar(1969, 11, 31).getTime(),
                              new GregorianCalendar(1970, 0, 1).getTime()) < 0);
   }
}
