package fendato.report.lens;

import org.junit.jupiter.api.Test;

import java.awt.Dimension;

import static org.junit.jupiter.api.Assertions.*;

class CalcTableLensTest {
   /**
    * Editing a calc table: inserted and removed rows and columns move the
    * values, formulas and spans of the cells after them, and drop those of
    * a removed row or column.
    */
   @Test
   void insertAndRemoveMoveFormulasAndSpans() {
      CalcTableLens calc = new CalcTableLens(3, 3);
      calc.setObject(1, 1, "v");
      calc.setFormula(1, 1, "=field['a']");
      calc.setFormula(2, 0, "=1");
      calc.setSpan(1, 1, new Dimension(2, 1));

      calc.insertRow(1);
      assertEquals(4, calc.getRowCount());
      assertNull(calc.getFormula(1, 1));
      assertEquals("=field['a']", calc.getFormula(2, 1));
      assertEquals("v", calc.getObject(2, 1));
      assertEquals(new Dimension(2, 1), calc.getSpan(2, 1));
      assertNull(calc.getSpan(1, 1));

      calc.insertColumn(0);
      assertEquals(4, calc.getColCount());
      assertEquals("=field['a']", calc.getFormula(2, 2));
      assertEquals("=1", calc.getFormula(3, 1));

      calc.removeColumn(2);
      assertNull(calc.getFormula(2, 2));
      assertNull(calc.getSpan(2, 2));
      assertEquals("=1", calc.getFormula(3, 1));

      calc.removeRow(0);
      assertEquals("=1", calc.getFormula(2, 1));
      assertEquals(3, calc.getColCount());
   }
}
