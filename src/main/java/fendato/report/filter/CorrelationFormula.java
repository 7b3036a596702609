package fendato.report.filter;

/**
 * Summary formula over two columns: the correlation coefficient of the two columns.
 */
public class CorrelationFormula extends PairFormula {
   /**
    * Create the formula.
    * @param col the second column.
    */
   public CorrelationFormula(int col) {
      super(col, "Correlation");
   }

   @Override
   Object compute() {
      double cov = sxy - sx * sy / n;
      double vx = sxx - sx * sx / n;
      double vy = syy - sy * sy / n;
      return vx <= 0 || vy <= 0 ? null : Double.valueOf(cov / Math.sqrt(vx * vy));
   }
}
