/*
 * Tests summarizing a column of a table lens with a formula through ElementScriptable.summarize
 * and ReportJavaScriptEngine.summarize. It also tests converting script values to Java types with
 * PropertyDescriptor.convert. A column can be named by header text, by index, or as a cell range
 * such as [1,1]:[2,2], which covers Sales 10 and 20 and Qty 1 and 2 and so sums to 33.
 */
package fendato.report.script;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.filter.CorrelationFormula;
import fendato.report.filter.SumFormula;
import fendato.report.lens.DefaultTableLens;

import java.awt.Color;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

class ElementScriptableTest {
   private static DefaultTableLens sales() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"State", "Sales", "Qty"},
         {"NJ", 10, 1},
         {"NY", 20, 2},
         {"NJ", 30, 3},
         {"NJ", 40, 4}});
      // Row 0 holds the column names, so the data rows are 1 to 4. Summing all of them gives 10 +
      // 20 + 30 + 40 = 100, which shows the header row is not part of the sum.
      table.setHeaderRowCount(1);
      return table;
   }

   @Test
   void summarizeGroupAndCondition() {
      DefaultTableLens table = sales();

      // rows of the state of row 3 (NJ) whose quantity is over 1
      Object sum = ElementScriptable.summarize("Sales", "State", "sum", new SumFormula(),
                                               "field['Qty'] > 1", table, 3, null);
      // Row 3 is NJ, and the NJ rows are 1, 3 and 4. The condition Qty > 1 drops row 1, leaving 30
      // + 40 = 70.
      assertEquals(70.0, ((Number) sum).doubleValue());

      // no group field: all rows; a column by index
      assertEquals(100.0, ((Number) ElementScriptable.summarize(
         "1", null, "sum", new SumFormula(), null, table, 1, null)).doubleValue());
      // A column name that matches no header gives null rather than a number.
      assertNull(ElementScriptable.summarize("Cost", null, "sum", new SumFormula(),
                                             null, table, 1, null));

      // a two-column formula gets its second column
      Object corr = ReportJavaScriptEngine.summarize(
         table, "Sales", "correlation", new CorrelationFormula(2), null, null);
      // CorrelationFormula(2) pairs Sales with column 2, Qty. On each row Qty is Sales divided by
      // ten, so the correlation is 1 within rounding.
      assertEquals(1.0, ((Number) corr).doubleValue(), 1e-9);

      // a cell range of a formula table: rows 1-2, columns 1-2
      assertEquals(33.0, ((Number) ReportJavaScriptEngine.summarize(
         table, "[1,1]:[2,2]", "sum", new SumFormula(), null, null)).doubleValue());
   }

   @Test
   void convertsScriptValues() {
      assertEquals(Color.green, PropertyDescriptor.convert("#00ff00", Color.class));
      // A number is taken as a packed RGB value: 255 is 0x0000FF, which is blue.
      assertEquals(new Color(0x0000FF), PropertyDescriptor.convert(255.0, Color.class));
      // Conversion to int truncates, so 2.7 becomes 2.
      assertEquals(2, PropertyDescriptor.convert(2.7, int.class));
      // null converted to a primitive boolean gives false.
      assertEquals(Boolean.FALSE, PropertyDescriptor.convert(null, boolean.class));
      // A whole double converts to text with no decimal part.
      assertEquals("3", PropertyDescriptor.convert(3.0, String.class));

      // Rhino needs an entered context to create a NativeArray. The exit in finally pairs with
      // this enter even when an assertion fails.
      Context cx = Context.enter();

      try {
         NativeArray arr = (NativeArray) cx.newArray(cx.initStandardObjects(),
                                                     new Object[] {"x", 1.0});
         // Each element is converted on its own, so 1.0 becomes "1" just as in the scalar case.
         assertArrayEquals(new String[] {"x", "1"},
                           (String[]) PropertyDescriptor.convert(arr, String[].class));
      }
      finally {
         Context.exit();
      }
   }
}
