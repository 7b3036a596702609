package fendato.report.filter;

/**
 * Summary formula over two columns: the sample covariance of the two columns.
 */
public class CovarianceFormula extends PairFormula {
   /**
    * Create the formula.
    * @param col the second column.
    */
   public CovarianceFormula(int col) {
      super(col, "Covariance");
   }

   @Override
   Object compute() {
      return n < 2 ? null : Double.valueOf((sxy - sx * sy / n) / (n - 1));
   }
}
