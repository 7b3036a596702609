package fendato.report.composition.optimize;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.filter.Formula2;
import fendato.report.filter.VarianceFormula;

import org.junit.jupiter.api.Test;

/**
 * The variance of a column computed from the parts a materialized view
 * keeps (count, sum and sum of squares of each group's part) is the
 * variance of all the values.
 */
class CompositeVarianceFormulaTest {
   @Test
   void partsGiveTheVarianceOfAllValues() {
      VarianceFormula direct = new VarianceFormula();
      direct.reset();

      for(double v : new double[] {1, 2, 3}) {
         direct.addValue(v);
      }

      int[] subs = {1, 2, 3};
      assertEquals(((Number) direct.getResult()).doubleValue(),
                   result(new CompositeVarianceFormula(subs)), 1e-9);
      assertEquals(2.0 / 3, result(new CompositePopulationVarianceFormula(subs)), 1e-9);
      assertEquals(Math.sqrt(2.0 / 3),
                   result(new CompositePopulationStandardDeviationFormula(subs)), 1e-9);
      assertEquals(1.0, result(new CompositeStandardDeviationFormula(subs)), 1e-9);
   }

   /**
    * Add the parts {1, 2} and {3}: each its value, count, sum and sum of squares.
    */
   private static double result(Formula2 formula) {
      formula.reset();
      formula.addValue(new Object[] {null, 2, 3.0, 5.0});
      formula.addValue(new Object[] {null, 1, 3.0, 9.0});
      return ((Number) formula.getResult()).doubleValue();
   }
}
