package fendato.report.filter;

/**
 * Summary formula over two columns that keeps the sums of the value pairs;
 * each subclass computes its result from them.
 */
abstract class PairFormula implements Formula2 {
   /**
    * Create the formula.
    * @param col the second column.
    * @param name the name of the formula.
    */
   PairFormula(int col, String name) {
      this.col = col;
      this.name = name;
   }

   /**
    * Get the secondary columns: the second column.
    */
   @Override
   public int[] getSecondaryColumns() {
      return new int[] {col};
   }

   /**
    * Reset the formula.
    */
   @Override
   public void reset() {
      n = 0;
      sx = sy = sxy = sxx = syy = 0;
   }

   /**
    * Add a pair of values, an Object[] of the value and the second value.
    */
   @Override
   public void addValue(Object v) {
      if(v instanceof Object[]) {
         addValue((Object[]) v);
      }
   }

   /**
    * Add the value and the value of the second column; a pair with a null
    * is ignored.
    */
   @Override
   public void addValue(Object[] values) {
      if(values == null || values.length < 2 || values[0] == null || values[1] == null) {
         return;
      }

      double x = toDouble(values[0]);
      double y = toDouble(values[1]);
      n++;
      sx += x;
      sy += y;
      sxy += x * y;
      sxx += x * x;
      syy += y * y;
   }

   /**
    * Get the result.
    */
   @Override
   public Object getResult() {
      Object result = n == 0 ? null : compute();
      return result == null && def ? Double.valueOf(0) : result;
   }

   /**
    * Compute the result from the sums of at least one pair; null if none.
    */
   abstract Object compute();

   private static double toDouble(Object v) {
      return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDisplayName() {
      return name;
   }

   @Override
   public void setDefaultResult(boolean def) {
      this.def = def;
   }

   @Override
   public boolean isDefaultResult() {
      return def;
   }

   /**
    * Make a copy with the current state.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   private int col;
   private String name;
   int n;
   double sx, sy, sxy, sxx, syy;
   private boolean def;
}
