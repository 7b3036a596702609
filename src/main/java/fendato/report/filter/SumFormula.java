package fendato.report.filter;

/**
 * Summary formula: the sum of the values.
 */
public class SumFormula implements PercentageFormula {
   /**
    * Create the formula.
    */
   public SumFormula() {
   }

   /**
    * Reset the formula.
    */
   @Override
   public void reset() {
      sum = 0;
      cnt = 0;
   }

   /**
    * Add a value.
    */
   @Override
   public void addValue(Object v) {
      if(v == null) {
         return;
      }

      double d = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
      sum += d;
      cnt++;
   }

   /**
    * Get the result.
    */
   @Override
   public Object getResult() {
      Object result = cnt == 0 ? null : Double.valueOf(sum);
      return result == null && def ? Double.valueOf(0) : result;
   }

   /**
    * Get the formula name.
    */
   @Override
   public String getName() {
      return "Sum";
   }

   /**
    * Get the name shown to users.
    */
   @Override
   public String getDisplayName() {
      return "Sum";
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
   public int getPercentageType() {
      return ptype;
   }

   @Override
   public void setPercentageType(int type) {
      this.ptype = type;
   }

   /**
    * Make a copy with the current state.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   private double sum;
   private int cnt;
   private int ptype;
   private boolean def;
}
