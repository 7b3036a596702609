/*
 * Checks the table lenses over the small table that table() builds. Attribute precedence and
 * copying in DefaultTableLens are covered first. Views then cut, rotate, dedupe, join, remap or
 * cap the rows, and a chart view reads the table as datasets. Last, a change event is fired to the
 * listeners. Each use calls table() again, so no lens sees changes another made.
 */
package fendato.report.lens;

import fendato.report.TableLens;
import fendato.report.filter.ColumnMapFilter;
import org.junit.jupiter.api.Test;

import java.awt.Dimension;

import static org.junit.jupiter.api.Assertions.*;

class TableLensesTest {
   /**
    * Row 0 is the header; rows 1 and 3 share (1, "x") in the first two columns, which the distinct
    * checks depend on.
    */
   static DefaultTableLens table() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"A", "B", "C"}, {1, "x", 2.5}, {2, "y", 3.5}, {1, "x", 9.0}});
      table.setHeaderRowCount(1);
      return table;
   }

   /**
    * Cell attributes: a cell setting wins over its row, a row over its
    * column, a column over the table; spans and borders pass through
    * copies.
    */
   @Test
   void attributePrecedenceAndCopy() {
      DefaultTableLens table = table();
      table.setAlignment(1);
      table.setColAlignment(1, 2);
      table.setRowAlignment(2, 4);
      table.setAlignment(2, 1, 8);
      // Cell (1,0) has no own, row or column setting, so it takes the table's 1; (1,1) takes
      // column 1's 2; (2,0) takes row 2's 4.
      assertEquals(1, table.getAlignment(1, 0));
      assertEquals(2, table.getAlignment(1, 1));
      assertEquals(4, table.getAlignment(2, 0));
      // Cell (2,1) has its own 8, which wins over both row 2's 4 and column 1's 2.
      assertEquals(8, table.getAlignment(2, 1));

      table.setRowBorder(-1, 0x1002);
      table.setSpan(1, 0, new Dimension(2, 1));
      // The copy made with true carries the border, span, row alignment and header count, as the
      // checks below show.
      DefaultTableLens copy = new DefaultTableLens(table, true);
      assertEquals(0x1002, copy.getRowBorder(-1, 2));
      assertEquals(new Dimension(2, 1), copy.getSpan(1, 0));
      assertEquals(4, copy.getAlignment(2, 0));
      assertEquals(1, copy.getHeaderRowCount());
      // Column 0 holds Integer values under the header, so its type is Integer.class.
      assertEquals(Integer.class, table.getColType(0));
   }

   /**
    * Sub tables, rotation, distinct rows, unions and column maps.
    */
   @Test
   void tableViews() {
      TableLens sub = new SubTableLens(table(), 0, -1, 3, 0);
      assertEquals(3, sub.getRowCount());
      assertEquals(3, sub.getColCount());
      // Rows 0 and 2 with column 2: view row 1 is source row 2, so it holds 3.5, and the header
      // row is kept.
      TableLens part = new SubTableLens(table(), new int[] {0, 2}, new int[] {2});
      assertEquals(3.5, part.getObject(1, 0));
      assertEquals(1, part.getHeaderRowCount());

      // Rotation swaps the 4x3 table to 3x4. Source cell (2,1), "y", shows at (1,2), and the
      // header row becomes a header column.
      TableLens rot = new RotatedTableLens(table());
      assertEquals(3, rot.getRowCount());
      assertEquals(4, rot.getColCount());
      assertEquals("y", rot.getObject(1, 2));
      assertEquals(1, rot.getHeaderColCount());

      // On columns 0 and 1, rows 1 and 3 are both (1, "x"), leaving the header and two distinct
      // rows: 3.
      TableLens dist = new DistinctTableLens(table(), new int[] {0, 1});
      assertEquals(3, dist.getRowCount());
      // With true only column 1 is kept, giving B, x and y, so row 2 is "y".
      TableLens proj = new DistinctTableLens(table(), new int[] {1}, true);
      assertEquals(1, proj.getColCount());
      assertEquals("y", proj.getObject(2, 0));

      TableLens union = new UnionTableLens(table(), table());
      // Four rows plus three gives 7: the second table's header row is not repeated. Source row 3,
      // column 2 becomes row 6.
      assertEquals(7, union.getRowCount());
      assertEquals(9.0, union.getObject(6, 2));

      // The map shows column 2 first, so column 0 is "C" and column 1 is source column 0, where
      // row 2 holds 2.
      TableLens map = new ColumnMapFilter(table(), new int[] {2, 0});
      assertEquals("C", map.getObject(0, 0));
      assertEquals(2, map.getObject(2, 1));

      // One data row kept plus the header row gives 2.
      assertEquals(2, new MaxRowsTableLens(table(), 1).getRowCount());
   }

   /**
    * Chart data from a table: labels from the first column, datasets from
    * the other columns named by their headers; change events reach the
    * listeners of a table.
    */
   @Test
   void chartDataAndChangeEvents() {
      TableChartLens chart = new TableChartLens(table());
      // Column 0 gives the labels 1, 2 and 1 of the three data rows; columns B and C give two
      // datasets of three values each.
      assertEquals(2, chart.getDatasetCount());
      assertEquals(3, chart.getDatasetSize());
      assertEquals("B", chart.getDatasetLabel(0));
      assertEquals("2", chart.getLabel(1));
      // Dataset 1 is column C, and its value at index 1 is row 2's 3.5; dataset 0 holds the text
      // "x" at index 0, so it gives null.
      assertEquals(3.5, chart.getData(1, 1));
      assertNull(chart.getData(0, 0));
      chart.setLabelFormat(new java.text.DecimalFormat("0.0"));
      // The format is applied to the label value 2, giving "2.0".
      assertEquals("2.0", chart.getLabel(1));

      TableChartLens rows = new TableChartLens(table(), false, false);
      assertEquals(3, rows.getDatasetCount());
      assertEquals(2, rows.getData(0, 1));
      assertEquals("1", rows.getLabel(0));

      int[] count = {0};
      AbstractTableLens lens = new AbstractTableLens() {
         public int getRowCount() {
            return 0;
         }

         public int getColCount() {
            return 0;
         }

         public Object getObject(int r, int c) {
            return null;
         }
      };
      fendato.report.filter.SortFilter sort =
         new fendato.report.filter.SortFilter(table(), new int[] {0});
      lens.addChangeListener(e -> count[0]++);
      lens.addChangeListener(new fendato.report.filter.DefaultTableChangeListener(sort));
      // One fire reaches the counting listener exactly once, while a second listener tied to a
      // sort filter is also registered.
      lens.fireChangeEvent();
      assertEquals(1, count[0]);
   }
}
