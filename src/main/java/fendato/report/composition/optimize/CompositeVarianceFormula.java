package fendato.report.composition.optimize;

import fendato.report.filter.Formula2;

/**
 * CompositeVarianceFormula gives the sample variance of a column from the
 * parts a materialized view keeps of each group: the count, the sum and the
 * sum of the squares of the values of the part, in the columns of its sub
 * formulas.
 */
public class CompositeVarianceFormula implements Formula2 {
   /**
    * Constructor.
    * @param indexes the columns of the sub formulas: the count, the sum and
    * the sum of the squares.
    */
   public CompositeVarianceFormula(int[] indexes) {
      this.indexes = indexes;
   }

   /**
    * Get the columns of the sub formulas.
    */
   @Override
   public int[] getSecondaryColumns() {
      return indexes;
   }

   /**
    * Reset the formula.
    */
   @Override
   public void reset() {
      cnt = sum = sumsq = 0;
   }

   /**
    * Add the values of a part, an Object[] of the column's value and the
    * values of the sub formulas.
    */
   @Override
   public void addValue(Object v) {
      if(v instanceof Object[]) {
         addValue((Object[]) v);
      }
   }

   /**
    * Add the values of a part: the column's value, then its count, sum and
    * sum of the squares; a part missing one is ignored.
    */
   @Override
   public void addValue(Object[] values) {
      if(values == null || values.length < 4 || !(values[1] instanceof Number) ||
         !(values[2] instanceof Number) || !(values[3] instanceof Number))
      {
         return;
      }

      cnt += ((Number) values[1]).doubleValue();
      sum += ((Number) values[2]).doubleValue();
      sumsq += ((Number) values[3]).doubleValue();
   }

   /**
    * Get the sample variance of the parts added, (n·Σx² − (Σx)²) / (n(n − 1)).
    */
   @Override
   public Object getResult() {
      if(cnt < 2) {
         return def ? Double.valueOf(0) : null;
      }

      return Double.valueOf((cnt * sumsq - sum * sum) / (cnt * (cnt - 1)));
   }

   @Override
   public String getName() {
      return "Variance";
   }

   @Override
   public String getDisplayName() {
      return getName();
   }

   @Override
   public void setDefaultResult(boolean def) {
      this.def = def;
   }

   @Override
   public boolean isDefaultResult() {
      return def;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   protected double cnt;
   protected double sum;
   protected double sumsq;
   protected boolean def;
   private int[] indexes;
}
