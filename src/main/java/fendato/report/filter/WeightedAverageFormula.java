package fendato.report.filter;

/**
 * Summary formula over two columns: the average of the values weighted by the second column.
 */
public class WeightedAverageFormula extends PairFormula {
   /**
    * Create the formula.
    * @param col the second column.
    */
   public WeightedAverageFormula(int col) {
      super(col, "WeightedAverage");
   }

   @Override
   Object compute() {
      return sy == 0 ? null : Double.valueOf(sxy / sy);
   }
}
