package fendato.report.filter;

/**
 * Summary formula: the number of distinct non-null values.
 */
public class DistinctCountFormula implements PercentageFormula {
   /**
    * Create the formula.
    */
   public DistinctCountFormula() {
   }

   /**
    * Reset the formula.
    */
   @Override
   public void reset() {
      values = new java.util.HashSet();
   }

   /**
    * Add a value.
    */
   @Override
   public void addValue(Object v) {
      if(v != null) {
         values.add(v);
      }
   }

   /**
    * Get the result.
    */
   @Override
   public Object getResult() {
      Object result = Integer.valueOf(values.size());
      return result == null && def ? Double.valueOf(0) : result;
   }

   /**
    * Get the formula name.
    */
   @Override
   public String getName() {
      return "DistinctCount";
   }

   /**
    * Get the name shown to users.
    */
   @Override
   public String getDisplayName() {
      return "DistinctCount";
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
      DistinctCountFormula f = (DistinctCountFormula) super.clone();
      f.values = (java.util.HashSet) values.clone();
      return f;
   }

   private java.util.HashSet values = new java.util.HashSet();
   private int ptype;
   private boolean def;
}
