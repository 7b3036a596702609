package fendato.report.internal.table;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.StyleSheet;
import fendato.report.TableLens;
import fendato.report.internal.TableElementDef;
import fendato.report.lens.CalcTableLens;

import org.junit.jupiter.api.Test;

class RuntimeCalcTableLensTest {
   /**
    * A calc table element shows the value of a formula cell when the report runs, and its edits
    * still go to the calc table.
    */
   @Test
   void formulaCellShowsItsValue() {
      StyleSheet report = new StyleSheet();
      CalcTableLens calc = new CalcTableLens(1, 2);
      calc.setObject(0, 0, "Total");
      calc.setFormula(0, 1, "6 * 7");
      TableElementDef elem = (TableElementDef) report.getElement(report.addTable(calc));

      TableLens table = elem.getTable();
      assertEquals("Total", table.getObject(0, 0));
      assertEquals(42, ((Number) table.getObject(0, 1)).intValue());
      assertSame(calc, TableTool.getCalcTableLens(elem));
   }
}
