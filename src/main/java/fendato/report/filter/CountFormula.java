package fendato.report.filter;

/**
 * Summary formula: the number of non-null values.
 */
public class CountFormula implements PercentageFormula {
   /**
    * Create the formula.
    */
   public CountFormula() {
   }

   /**
    * Reset the formula.
    */
   @Override
   public void reset() {
      cnt = 0;
   }

   /**
    * Add a value.
    */
   @Override
   public void addValue(Object v) {
      if(v != null) {
         cnt++;
      }
   }

   /**
    * Get the result.
    */
   @Override
   public Object getResult() {
      Object result = Integer.valueOf(cnt);
      return result == null && def ? Double.valueOf(0) : result;
   }

   /**
    * Get the formula name.
    */
   @Override
   public String getName() {
      return "Count";
   }

   /**
    * Get the name shown to users.
    */
   @Override
   public String getDisplayName() {
      return "Count";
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

   private int cnt;
   private int ptype;
   private boolean def;
}
