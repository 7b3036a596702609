package fendato.report.composition.optimize;

/**
 * CompositePopulationVarianceFormula supports calculate the population
 * variance from partial people variance.
 *
 */
public class CompositePopulationVarianceFormula extends CompositeVarianceFormula {
   /**
    * Constructor.
    * @param indexes the indexes of the sub formulas.
    */
   public CompositePopulationVarianceFormula(int[] indexes) {
      super(indexes);
   }

   /**
    * Get the calculation result.
    * @return the population var calculation result.
    */
   @Override
   public Object getResult() {
      // With no values the result is 0 when def is set, otherwise null.
      if(cnt == 0) {
         return def ? new Double(0) : null;
      }

      try {
         // (n·Σx² − (Σx)²) / n². Example: 1, 2, 3 give n = 3, sum = 6, sumsq = 14, so (42 − 36) /
         // 9 ≈ 0.667.
         return new Double((cnt * sumsq - sum * sum) / (cnt * cnt));
      }
      catch(Throwable ex) {
         // Any failure gives null instead of an exception.
         return null;
      }
   }
}
