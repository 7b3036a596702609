package fendato.report.composition.optimize;

/**
 * CompositeStandardDeviationFormula supports calculate the sample standard deviation from
 * partial people standard deviation.
 */
public class CompositeStandardDeviationFormula extends CompositeVarianceFormula {
   /**
    * Constructor.
    * @param indexes the indexes of the sub formulas.
    */
   public CompositeStandardDeviationFormula(int[] indexes) {
      super(indexes);
   }

   /**
    * Get the calculation result.
    * @return the sample stddev calculation result.
    */
   @Override
   public Object getResult() {
      Object val = super.getResult();
      // Square root of the variance from CompositeVarianceFormula; a null variance stays null.
      return val == null ? val : new Double(Math.sqrt(((Number) val).doubleValue()));
   }
}
