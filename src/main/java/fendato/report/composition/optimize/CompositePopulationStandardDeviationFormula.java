package fendato.report.composition.optimize;

/**
 * CompositePopulationStandardDeviationFormula supports calculate the population
 * standard deviation from partial people standard deviation.
 *
 */
public class CompositePopulationStandardDeviationFormula extends CompositePopulationVarianceFormula {
   /**
    * Constructor.
    * @param indexes the indexes of the sub formulas.
    */
   public CompositePopulationStandardDeviationFormula(int[] indexes) {
      super(indexes);
   }

   /**
    * Get the calculation result.
    * @return the population stddev calculation result.
    */
   @Override
   public Object getResult() {
      Object val = super.getResult();
      // Square root of the population variance; a null variance stays null. Example: 1, 2, 3 give
      // sqrt(0.667) ≈ 0.816.
      return val == null ? val : new Double(Math.sqrt(((Number) val).doubleValue()));
   }
}
