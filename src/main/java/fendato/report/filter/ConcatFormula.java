package fendato.report.filter;

/**
 * Summary formula: the values joined with commas.
 */
public class ConcatFormula implements Formula {
   /**
    * Create the formula.
    */
   public ConcatFormula() {
   }

   /**
    * Reset the formula.
    */
   @Override
   public void reset() {
      str = new StringBuilder();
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

      if(cnt++ > 0) {
         str.append(",");
      }

      str.append(v);
   }

   /**
    * Get the result.
    */
   @Override
   public Object getResult() {
      Object result = cnt == 0 ? null : str.toString();
      return result == null && def ? Double.valueOf(0) : result;
   }

   /**
    * Get the formula name.
    */
   @Override
   public String getName() {
      return "Concat";
   }

   /**
    * Get the name shown to users.
    */
   @Override
   public String getDisplayName() {
      return "Concat";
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
      ConcatFormula f = (ConcatFormula) super.clone();
      f.str = new StringBuilder(str);
      return f;
   }

   private StringBuilder str = new StringBuilder();
   private int cnt;
   private boolean def;
}
