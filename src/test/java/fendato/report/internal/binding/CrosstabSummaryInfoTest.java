/*
 * Builds a crosstab over an in-memory table and checks its cells by position. A summary info names
 * the row header, the column header, the summed column and the formula, and its option info sets
 * the column order. createFilter then turns the data into the crosstab table.
 */
package fendato.report.internal.binding;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.TableLens;
import fendato.report.filter.SortOrder;
import fendato.report.lens.DefaultTableLens;

import org.junit.jupiter.api.Test;

class CrosstabSummaryInfoTest {
   /**
    * A crosstab of a composed table: sales summed by region (rows) and year
    * (columns), the years in the descending order the option asks for.
    */
   @Test
   void crosstabWithDescendingColumns() {
      DefaultTableLens data = new DefaultTableLens(new Object[][] {
         {"Region", "Year", "Sales"}, {"East", 2001, 10}, {"West", 2002, 5},
         {"East", 2002, 7}, {"East", 2001, 3}});
      // With one header row, the "Region/Year/Sales" row is read as column names and the four rows
      // below it as data.
      data.setHeaderRowCount(1);

      CrosstabSummaryInfo info = new CrosstabSummaryInfo();
      info.addRowHeader("Region");
      info.addColHeader("Year");
      info.setSummaryCol("Sales");
      info.setFormula("Sum");
      CrosstabOptionInfo option = (CrosstabOptionInfo) info.getOptionInfo();
      // Descending order puts 2002 in column 1 and 2001 in column 2, as the first two assertions
      // expect.
      option.setColOrder(SortOrder.SORT_DESC);
      info.setSuppressRowGrandTotal(true);
      // With both grand totals suppressed, the table holds only the region rows and year columns
      // checked below.
      info.setSuppressColumnGrandTotal(true);

      TableLens table = info.createFilter(data, null);

      assertEquals(2002, table.getObject(0, 1));
      assertEquals(2001, table.getObject(0, 2));
      assertEquals("East", table.getObject(1, 0));
      assertEquals(7.0, ((Number) table.getObject(1, 1)).doubleValue());
      // East in 2001 has two rows, 10 and 3, summed to 13; East in 2002 has the single 7.
      assertEquals(13.0, ((Number) table.getObject(1, 2)).doubleValue());
      assertEquals("West", table.getObject(2, 0));
      assertEquals(5.0, ((Number) table.getObject(2, 1)).doubleValue());
   }
}
