/*
 * Exercises the crosstab filter's multi-level grouping over a fixed seven-row sales table. Each
 * crosstab comes from cross, which always summarises the Sales column (index 3) with one formula,
 * while the row and column header columns vary. The tests change settings on a live filter and
 * read it again, so each assertion reflects every setting applied up to that point.
 */
package fendato.report.filter;

import fendato.report.lens.DefaultTableLens;
import org.junit.jupiter.api.Test;

import static fendato.report.filter.TableFilterTest.col;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The multi-level crosstab rules: group totals, totals on top, top N per
 * level, percentages and stacked summaries.
 */
class CrossTabFilterTest {
   /**
    * Sales per region: East 35 (NY 30, Boston 5), West 43 (LA 40, SF 3), North 3 (Oslo 3), 81
    * overall; 2020 sums to 57, 2021 to 24.
    */
   static DefaultTableLens sales() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "City", "Year", "Sales", "Units"},
         {"East", "NY", 2020, 10, 1},
         {"East", "NY", 2021, 20, 2},
         {"East", "Boston", 2020, 5, 3},
         {"West", "LA", 2020, 40, 4},
         {"West", "SF", 2021, 1, 5},
         {"West", "SF", 2020, 2, 6},
         {"North", "Oslo", 2021, 3, 7}});
      table.setHeaderRowCount(1);
      return table;
   }

   /**
    * rows and cols are indexes into the sales table's columns, used as row and column headers.
    */
   static CrossTabFilter cross(int[] rows, int[] cols, Formula f) {
      return new CrossTabFilter(sales(), rows, cols, new int[] {3}, new Formula[] {f});
   }

   @Test
   void groupTotalsSubtotalsAndTotalsOnTop() {
      // Rows are grouped by Region then City, and columns by Year; cities come in region order
      // East, North, West, and the grand total row's City cell is null.
      CrossTabFilter ct = cross(new int[] {0, 1}, new int[] {2}, new SumFormula());
      // no group totals by default
      assertArrayEquals(new Object[] {"City", "Boston", "NY", "Oslo", "LA", "SF", null},
                        col(ct, 1));

      // The single flag covers the outer level; false adds a Total row after each region's cities,
      // which makes ten rows.
      ct.setSuppressRowGroupTotal(new boolean[] {false});
      assertArrayEquals(new Object[] {"Region", "East", "East", "East", "North", "North",
                                      "West", "West", "West", "Total"}, col(ct, 0));
      assertArrayEquals(new Object[] {"City", "Boston", "NY", "Total", "Oslo", "Total",
                                      "LA", "SF", "Total", null}, col(ct, 1));
      // Column 4 is the row total: Boston 5 and NY 30 give East 35, and the grand total is 81.
      assertArrayEquals(new Object[] {"Total", 5.0, 30.0, 35.0, 3.0, 3.0, 40.0, 3.0, 43.0,
                                      81.0}, col(ct, 4));
      // Row 3 is East's total row, and its 2021 cell holds NY's 20, the only East sale in 2021.
      assertEquals(20.0, ct.getObject(3, 3)); // East total 2021
      assertNull(ct.getObject(4, 2)); // Oslo 2020
      assertEquals(1, ct.getTrailerRowCount());
      assertEquals("East", ct.getKeyValuePairs(3, 2, null).get("Region"));
      assertNull(ct.getKeyValuePairs(3, 2, null).get("City"));

      // subtotals stand for the levels the group flags don't name
      ct.setSuppressRowGroupTotal(new boolean[0]);
      ct.setSuppressRowSubtotal(false);
      // Ten rows matches the layout with region totals; setting the flag to true removes those
      // three total rows, leaving 7 even though subtotals are on.
      assertEquals(10, ct.getRowCount());
      ct.setSuppressRowGroupTotal(new boolean[] {true});
      assertEquals(7, ct.getRowCount());

      ct.setSuppressRowGroupTotal(new boolean[] {false});
      // The grand total moves up right after the header, and each region total comes before its
      // cities. Without repeated labels only a region's first row names it. Blank cells read 0, so
      // Oslo 2020 at row 6 gives 0, and the grand total is no longer a trailer row.
      ct.setRowTotalOnTop(true);
      ct.setRepeatRowLabels(false);
      ct.setFillBlankWithZero(true);
      assertArrayEquals(new Object[] {"Region", "Total", "East", null, null, "North", null,
                                      "West", null, null}, col(ct, 0));
      assertArrayEquals(new Object[] {"City", null, "Total", "Boston", "NY", "Total", "Oslo",
                                      "Total", "LA", "SF"}, col(ct, 1));
      assertEquals(0, ct.getObject(6, 2));
      assertEquals(0, ct.getTrailerRowCount());

      // column group totals, first
      CrossTabFilter cols = cross(new int[] {2}, new int[] {0, 1}, new SumFormula());
      // Years are rows and Region/City are columns; column 1 is the grand total. East's total
      // precedes its cities: 2020 15, 2021 20, total 35. Boston has 5 in 2020 and null in 2021.
      cols.setSuppressColumnGroupTotal(new boolean[] {false});
      cols.setColumnTotalOnFirst(true);
      assertEquals("Total", cols.getObject(0, 1));
      assertArrayEquals(new Object[] {"East", "Total", 15.0, 20.0, 35.0},
                        col(cols, 2));
      assertArrayEquals(new Object[] {"East", "Boston", 5.0, null, 5.0}, col(cols, 3));
      assertEquals(0, cols.getTrailerColCount());
   }

   @Test
   void topNPerLevel() {
      CrossTabFilter ct = cross(new int[] {0}, new int[] {2}, new SumFormula());
      // Ranked by total, West 43 and East 35 are kept, while the grand total in column 3 still
      // counts North: 81.
      ct.setRowTopN(0, 0, 2, false, false);
      // ranked: West 43, East 35
      assertArrayEquals(new Object[] {"Region", "West", "East", "Total"}, col(ct, 0));
      assertEquals(81.0, ct.getObject(3, 3));

      // With these flags the smallest region, North, is kept, and the rest form an Others row of
      // 35 + 43 = 78.
      ct.setRowTopN(0, 0, 1, true, true);
      assertArrayEquals(new Object[] {"Region", "North", "Others", "Total"}, col(ct, 0));
      assertEquals(78.0, ct.getObject(2, 3));

      // the best city of each region, the rest as others
      CrossTabFilter city = cross(new int[] {0, 1}, new int[] {2}, new SumFormula());
      // Cities are ranked within each region, one kept plus Others. East keeps NY with Boston's 5
      // in Others, North keeps Oslo, and West keeps LA.
      city.setRowTopN(1, 0, 1, false, true);
      assertArrayEquals(new Object[] {"City", "NY", "Others", "Oslo", "LA", "Others", null},
                        col(city, 1));
      assertEquals(5.0, city.getObject(2, 4));

      // ranked over all regions: LA is the best city, kept wherever it is
      city.setAggregateTopN(true);
      assertArrayEquals(new Object[] {"City", "Others", "Others", "LA", "Others", null},
                        col(city, 1));
      assertEquals(35.0, city.getObject(1, 4));
   }

   @Test
   void percentagesAndStackedSummaries() {
      SumFormula pct = new SumFormula();
      // With no percent format each cell is a raw Double; East's 15 is divided by the 2020
      // column's 57, and that column's total row reads 1.0.
      pct.setPercentageType(PercentageFormula.PERCENTAGE_OF_GRANDTOTAL);
      CrossTabFilter ct = cross(new int[] {0}, new int[] {2}, pct);
      ct.setPercentFormat(null);
      // East 2020 of the 2020 column: 15 / 57
      assertEquals(15.0 / 57, (Double) ct.getObject(1, 1), 1e-9);
      assertEquals(1.0, (Double) ct.getObject(4, 1), 1e-9);

      // Direction 2 switches the base to the row, so East 2020 becomes 15 of East's 35.
      ct.setPercentageDirection(2);
      // East 2020 of the East row: 15 / 35
      assertEquals(15.0 / 35, (Double) ct.getObject(1, 1), 1e-9);

      // Once a format is set, the cell holds the formatted string instead of the Double.
      ct.setPercentFormat(java.text.NumberFormat.getPercentInstance());
      assertEquals(java.text.NumberFormat.getPercentInstance().format(15.0 / 35),
                   ct.getObject(1, 1));

      SumFormula grp = new SumFormula();
      // With City under Region, NY 2020 at row 2 is divided by East's 2020 total of 15.
      grp.setPercentageType(PercentageFormula.PERCENTAGE_OF_GROUP);
      CrossTabFilter city = cross(new int[] {0, 1}, new int[] {2}, grp);
      city.setPercentFormat(null);
      // NY 2020 of East 2020: 10 / 15
      assertEquals(10.0 / 15, (Double) city.getObject(2, 2), 1e-9);

      // two summaries, one below the other, with their labels
      CrossTabFilter two = new CrossTabFilter(sales(), new int[] {0}, new int[] {2},
         new int[] {3, 4}, new Formula[] {new SumFormula(), new MaxFormula()});
      // The summaries are stacked in rows. A second header column holds the summary labels, and
      // the grand total takes one trailer row per summary. The renamed label shows only in the
      // cells, while getHeaders keeps Max(Units). East's Max of Units in 2020 is max(1, 3) = 3.
      two.setSummarySideBySide(false);
      two.setShowSummaryHeaders(true);
      two.setHeader("Max(Units)", "Most units");
      assertEquals(2, two.getHeaderColCount());
      assertEquals(1, two.getHeaderRowCount());
      assertEquals(2, two.getTrailerRowCount());
      assertArrayEquals(new Object[] {"Sum(Sales)", "Max(Units)"}, two.getHeaders());
      assertArrayEquals(new Object[] {null, "Sum(Sales)", "Most units", "Sum(Sales)"},
                        java.util.Arrays.copyOf(col(two, 1), 4));
      assertEquals(15.0, two.getObject(1, 2));
      assertEquals(3, two.getObject(2, 2));
   }
}
