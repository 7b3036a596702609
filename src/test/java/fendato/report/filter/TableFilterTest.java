/*
 * Tests sorting, grouping, crosstab, table summary, top N, summary and 80/20 filters on small
 * in-memory tables, and checks the summary formulas on their own. The helpers sales and col are
 * shared with the other filter tests. sales gives five data rows under one header row. col reads
 * one column of any table lens from top to bottom, headers and summary rows included. Filters are
 * stacked, each reading the rows of the table below it.
 */
package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.DefaultTableLens;
import org.junit.jupiter.api.Test;

import java.awt.Dimension;

import static org.junit.jupiter.api.Assertions.*;

class TableFilterTest {
   /**
    * By region, East 10+30+15 = 55 and West 20+5 = 25, 80 in all; by product, A 30 and B 50.
    */
   static DefaultTableLens sales() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Product", "Sales"},
         {"West", "B", 20},
         {"East", "A", 10},
         {"West", "A", 5},
         {"East", "B", 30},
         {"East", "A", 15}});
      table.setHeaderRowCount(1);
      return table;
   }

   /**
    * Reads rows 0 to getRowCount-1, so the array always matches the filter's current row count.
    */
   static Object[] col(TableLens table, int c) {
      Object[] vals = new Object[table.getRowCount()];

      for(int r = 0; r < vals.length; r++) {
         vals[r] = table.getObject(r, c);
      }

      return vals;
   }

   /**
    * Sort, group with summaries, crosstab and a table summary on a small table.
    */
   @Test
   void sortGroupCrosstabSummary() {
      SortFilter sorted = new SortFilter(sales(), new int[] {0, 1});
      assertArrayEquals(new Object[] {"Region", "East", "East", "East", "West", "West"},
                        col(sorted, 0));
      assertArrayEquals(new Object[] {"Product", "A", "A", "B", "A", "B"}, col(sorted, 1));

      // One group level on Region, with Sum of Sales both for each group and for the grand total.
      GroupFilter group = new GroupFilter(sorted, new int[][] {{0}}, new int[] {2},
         new Formula[] {new SumFormula()}, new Formula[] {new SumFormula()});
      group.setGrandLabel("Total");
      // header, 3 East, East sum, 2 West, West sum, grand
      assertEquals(9, group.getRowCount());
      assertTrue(group.isSummaryRow(4));
      assertEquals(0, group.getSummaryLevel(4));
      assertEquals(55.0, group.getObject(4, 2));
      assertEquals(25.0, group.getObject(7, 2));
      assertEquals(80.0, group.getObject(8, 2));
      assertEquals("Total", group.getObject(8, 1));
      // Row 3 belongs to East, whose first row is 1; the last row of East's group (asked here from
      // row 2) is its summary row 4.
      assertEquals(1, group.getGroupFirstRow(3, 0));
      assertEquals(4, group.getGroupLastRow(2, 0));
      assertTrue(group.hasGrandSummary());

      // Region is the row header and Product the column header: East A 10+15 = 25, B 30, total 55;
      // West A 5; total row 3 has B 50 and 80.
      CrossTabFilter cross = new CrossTabFilter(sales(), 0, 1, 2, new SumFormula());
      // header row: Region | A | B | Total
      assertArrayEquals(new Object[] {"Region", "A", "B", "Total"},
                        new Object[] {cross.getObject(0, 0), cross.getObject(0, 1),
                                      cross.getObject(0, 2), cross.getObject(0, 3)});
      assertEquals("East", cross.getObject(1, 0));
      assertEquals(25.0, cross.getObject(1, 1));
      assertEquals(30.0, cross.getObject(1, 2));
      assertEquals(55.0, cross.getObject(1, 3));
      assertEquals(5.0, cross.getObject(2, 1));
      assertEquals(50.0, cross.getObject(3, 2)); // total row B
      assertEquals(80.0, cross.getObject(3, 3));

      // An Average of Sales row labelled All follows the header and five data rows: 80 / 5 = 16 at
      // row 6. Summary-only mode leaves just the header and that row.
      TableSummaryFilter sum = new TableSummaryFilter(sales(), "All", new int[] {2},
                                                      new Formula[] {new AverageFormula()});
      assertEquals(7, sum.getRowCount());
      assertEquals("All", sum.getObject(6, 0));
      assertEquals(16.0, sum.getObject(6, 2));
      sum.setSummaryOnly(true);
      assertEquals(2, sum.getRowCount());
      assertEquals(16.0, sum.getObject(1, 2));
   }

   /**
    * Sort rules: stable, descending per column, nulls first, original order.
    */
   @Test
   void sortOrder() {
      // Keys b, null, a, b, a with n 1 to 5; the last row is a trailer and stays out of the sort.
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"k", "n"}, {"b", 1}, {null, 2}, {"a", 3}, {"b", 4}, {"a", 5}});
      table.setHeaderRowCount(1);
      table.setTrailerRowCount(1);

      // trailer row (a,5) stays last; null first; equal keys keep their order
      SortFilter asc = new SortFilter(table, new int[] {0});
      // Ascending order gives null (2), then a (3), then b with 1 kept before 4; the trailer 5
      // stays last.
      assertArrayEquals(new Object[] {"n", 2, 3, 1, 4, 5}, col(asc, 1));

      SortFilter desc = new SortFilter(table, new int[] {0}, new boolean[] {false});
      // Descending order gives b (1, 4) in their original order, then a (3), with null now last.
      assertArrayEquals(new Object[] {"n", 1, 4, 3, 2, 5}, col(desc, 1));

      // original order: groups in the order of their first rows
      SortFilter orig = new SortFilter(table, new int[] {0}, true);
      // Groups appear in the order of their first rows, b then null then a; row 2 is the second b,
      // base row 4.
      orig.setOriginalSortColumn(new boolean[] {true});
      assertArrayEquals(new Object[] {"n", 1, 4, 2, 3, 5}, col(orig, 1));
      assertEquals(4, orig.getBaseRowIndex(2));

      // With no header row, Integer and Double values compare by numeric value.
      SortFilter num = new SortFilter(new DefaultTableLens(new Object[][] {{10}, {9.5}, {100}}),
                                      new int[] {0});
      assertArrayEquals(new Object[] {9.5, 10, 100}, col(num, 0));
   }

   /**
    * Grouping rules: group header rows and in-place headers, hidden group
    * columns, merged group cells, percentage of the group and grand total,
    * hidden subtotals.
    */
   @Test
   void groupingRules() {
      SortFilter sorted = new SortFilter(sales(), new int[] {0, 1});
      SumFormula pct = new SumFormula();
      pct.setPercentageType(PercentageFormula.PERCENTAGE_OF_GRANDTOTAL);
      // Two levels, Region then Product, with Sum as a percentage of the grand total and no grand
      // formula.
      GroupFilter group = new GroupFilter(sorted, new int[][] {{0}, {1}}, new int[] {2},
         new Formula[] {pct}, null);
      // Rows run 1 East header, 2 A header, 3-4 details, 5 A sum, 6 B header, 7 detail, 8 B sum, 9
      // East sum; the A header's cell sits in column 1, and column 1 of East's header is null.
      group.setAddGroupHeader(true);
      // header, [East hdr, [A hdr, 10, 15, A sum], [B hdr, 30, B sum], East sum], [West ...]
      assertTrue(group.isGroupHeaderRow(1));
      assertEquals(0, group.getGroupLevel(1));
      assertTrue(group.isGroupHeaderRow(2));
      assertEquals(1, group.getGroupLevel(2));
      assertEquals("East", group.getObject(1, 0));
      assertNull(group.getObject(1, 1));
      assertTrue(group.isGroupHeaderCell(2, 1));
      assertEquals(1, group.getSummaryLevel(5));
      // A's 25 and East's 55 are both divided by the grand total 80; without a grand formula there
      // is no grand summary row.
      assertEquals(25.0 / 80, (Double) group.getObject(5, 2), 1e-9);
      assertEquals(55.0 / 80, (Double) group.getObject(9, 2), 1e-9);
      assertFalse(group.hasGrandSummary());
      // Row 3 lies in group A, which runs from its header row 2 to its sum row 5, and in East,
      // which ends at row 9.
      assertEquals(2, group.getGroupFirstRow(3, 1));
      assertEquals(5, group.getGroupLastRow(3, 1));
      assertEquals(9, group.getGroupLastRow(3, 0));

      pct.setPercentageType(PercentageFormula.PERCENTAGE_OF_GROUP);
      // invalidate is called so the next read uses the new type; A's 25 is now taken of its parent
      // group East's 55.
      group.invalidate();
      assertEquals(25.0 / 55, (Double) group.getObject(5, 2), 1e-9);

      GroupFilter inplace = new GroupFilter(new SortFilter(sales(), new int[] {0}),
         new int[][] {{0}}, new int[] {2}, new Formula[] {new CountFormula()}, null);
      // The group value shows only on a group's first detail row, and merging spans that cell 1
      // column by East's 3 rows. Count gives 3 at East's summary row 4.
      inplace.setGroupHeaderStyle(GroupedTable.GROUP_HEADER_IN_PLACE);
      inplace.setMergeGroupCells(true);
      assertEquals("East", inplace.getObject(1, 0));
      assertNull(inplace.getObject(2, 0));
      assertTrue(inplace.isGroupHeaderCell(1, 0));
      assertEquals(new Dimension(1, 3), inplace.getSpan(1, 0));
      assertEquals(3, inplace.getObject(4, 2));

      // Hiding subtotals removes the two group summary rows, leaving the header and five details:
      // 6.
      inplace.setSubTotalHidden(true);
      assertEquals(6, inplace.getRowCount());

      GroupFilter hidden = new GroupFilter(new SortFilter(sales(), new int[] {0}),
         new int[][] {{0}}, new int[0], null, null);
      // Without summary columns and with group columns hidden, the Region cell reads null while
      // Product still shows.
      hidden.setShowGroupColumns(false);
      assertNull(hidden.getObject(1, 0));
      assertEquals("A", hidden.getObject(1, 1));
   }

   /**
    * Summary formulas over the same values.
    */
   @Test
   void summaryFormulas() throws Exception {
      // The seven non-null values sum to 116, with 8 appearing twice, so there are 6 distinct
      // values. Sorted they are 4, 8, 8, 15, 16, 23, 42, which puts the median and the 50th
      // percentile at 15, and the null is left out of every expected result.
      Object[] vals = {4, 8, null, 15, 16, 23, 42, 8};
      Object[][] cases = {
         {new SumFormula(), 116.0}, {new AverageFormula(), 116.0 / 7},
         {new CountFormula(), 7}, {new DistinctCountFormula(), 6},
         {new MaxFormula(), 42}, {new MinFormula(), 4}, {new MedianFormula(), 15.0},
         {new ModeFormula(), 8}, {new NthLargestFormula(2), 23.0},
         {new NthSmallestFormula(3), 8.0}, {new NthMostFrequentFormula(2), 4},
         {new PthPercentileFormula(50), 15.0}, {new ProductFormula(), 4.0 * 8 * 15 * 16 * 23 * 42 * 8},
         {new PopulationVarianceFormula(), popVar(vals)},
         {new VarianceFormula(), popVar(vals) * 7 / 6},
         {new StandardDeviationFormula(), Math.sqrt(popVar(vals) * 7 / 6)},
         {new PopulationStandardDeviationFormula(), Math.sqrt(popVar(vals))},
         {new ConcatFormula(), "4,8,15,16,23,42,8"}};

      for(Object[] c : cases) {
         Formula f = (Formula) c[0];

         for(Object v : vals) {
            f.addValue(v);
         }

         Object res = f.getResult();

         // Double expectations are compared within 1e-6, and others exactly, so Count must return
         // the Integer 7 and Max the Integer 42.
         if(c[1] instanceof Double) {
            assertEquals((Double) c[1], ((Number) res).doubleValue(), 1e-6, f.getName());
         }
         else {
            assertEquals(c[1], res, f.getName());
         }

         // The clone taken before reset must keep its result, so clone and original must not share
         // collected values. After reset only the count formulas may give non-null, and with a
         // default result every formula gives non-null.
         Formula copy = (Formula) f.clone();
         f.reset();
         assertEquals(res, copy.getResult(), f.getName());
         assertTrue(f.getResult() == null || f instanceof CountFormula ||
                    f instanceof DistinctCountFormula, f.getName());
         f.setDefaultResult(true);
         assertNotNull(f.getResult(), f.getName());
      }

      // Column 0 weighted by column 1 gives (10*1 + 20*3) / (1+3) = 17.5; the pair with a null
      // weight is left out.
      Formula2 w = new WeightedAverageFormula(1);
      w.addValue(new Object[] {10, 1});
      w.addValue(new Object[] {20, 3});
      w.addValue(new Object[] {99, null});
      assertEquals(17.5, w.getResult());
      assertArrayEquals(new int[] {1}, w.getSecondaryColumns());

      Formula2 corr = new CorrelationFormula(1);
      Formula2 cov = new CovarianceFormula(1);

      // The pairs (i, 2i) are perfectly correlated; the means are 2.5 and 5, the products of
      // deviations sum to 10, and dividing by n-1 = 3 gives 10/3.
      for(int i = 1; i <= 4; i++) {
         corr.addValue(new Object[] {i, 2 * i});
         cov.addValue(new Object[] {i, 2 * i});
      }

      assertEquals(1.0, (Double) corr.getResult(), 1e-9);
      assertEquals(10.0 / 3, (Double) cov.getResult(), 1e-9);
   }

   /**
    * Divides the squared deviations of the non-null numbers by their count; the test scales this
    * by 7/6 for the sample forms.
    */
   static double popVar(Object[] vals) {
      double sum = 0, n = 0;

      for(Object v : vals) {
         if(v != null) {
            sum += ((Number) v).doubleValue();
            n++;
         }
      }

      double mean = sum / n, ss = 0;

      for(Object v : vals) {
         if(v != null) {
            double d = ((Number) v).doubleValue() - mean;
            ss += d * d;
         }
      }

      return ss / n;
   }

   /**
    * Top N groups, summary rows only, and the 80/20 filter.
    */
   @Test
   void topNSummaryAndEightyTwenty() {
      // Region sums are East 40, North 5 and West 42, 87 in all.
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Sales"}, {"East", 10}, {"East", 30}, {"North", 5}, {"West", 20},
         {"West", 22}});
      table.setHeaderRowCount(1);
      GroupFilter group = new GroupFilter(new SortFilter(table, new int[] {0}),
         new int[][] {{0}}, new int[] {1}, new Formula[] {new SumFormula()},
         new Formula[] {new SumFormula()});
      TopNFilter topn = new TopNFilter(group);
      // The fourth argument picks the end of the ranking: true keeps the two largest groups, false
      // below keeps the smallest, North's 5; the grand total stays 87.
      topn.setTopNInfo(0, 2, new int[] {1}, true, false);
      // header, West (20, 22, sum 42), East (10, 30, sum 40), grand
      assertArrayEquals(new Object[] {"Sales", 20, 22, 42.0, 10, 30, 40.0, 87.0}, col(topn, 1));
      topn.setTopNInfo(0, 1, new int[] {1}, false, false);
      assertArrayEquals(new Object[] {"Sales", 5, 5.0, 87.0}, col(topn, 1));

      // One row per region holds its sum, followed by a grand row, in just the Region and Sales
      // columns.
      SummaryFilter sum = new SummaryFilter(new SortFilter(table, new int[] {0}),
         new int[] {0}, new int[] {1}, new Formula[] {new SumFormula()},
         new Formula[] {new SumFormula()});
      sum.setGrandLabel("All");
      assertEquals(2, sum.getColCount());
      assertArrayEquals(new Object[] {"Region", "East", "North", "West", "All"}, col(sum, 0));
      assertArrayEquals(new Object[] {"Sales", 40.0, 5.0, 42.0, 87.0}, col(sum, 1));
      assertTrue(sum.isSummaryRow(4));
      assertFalse(sum.isSummaryRow(1));
      // the top 2 regions, largest sum first; the grand total stays that of all
      sum.setTopN(0, 0, 2, false, false, false);
      assertArrayEquals(new Object[] {"Region", "West", "East", "All"}, col(sum, 0));
      assertArrayEquals(new Object[] {"Sales", 42.0, 40.0, 87.0}, col(sum, 1));

      // 30 + 22 + 20 = 72 reaches 80% of 87 (69.6) at the third row
      EightyTwentyFilter top = new EightyTwentyFilter(table, 1, 0.8, true);
      assertArrayEquals(new Object[] {"Sales", 30, 22, 20}, col(top, 1));
      // Taken from the smallest, 5 + 10 = 15 falls short of 20% of 87 (17.4), so 20 is needed as
      // well.
      EightyTwentyFilter bottom = new EightyTwentyFilter(table, 1, 0.2, false);
      assertArrayEquals(new Object[] {"Sales", 5, 10, 20}, col(bottom, 1));
   }
}
