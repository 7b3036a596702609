package fendato.report.filter;

import java.util.Vector;

/**
 * Summary formula: the smallest value.
 */
public class MinFormula implements PercentageFormula {
   /**
    * Create the formula.
    */
   public MinFormula() {
   }

   /**
    * Reset the formula.
    */
   @Override
   public void reset() {
      values = new Vector();
   }

   /**
    * Add a value; null is ignored.
    */
   @Override
   public void addValue(Object v) {
      if(v != null) {
         values.addElement(v);
      }
   }

   /**
    * Get the result.
    */
   @Override
   public Object getResult() {
      Object result = values.size() == 0 ? null : compute();
      return result == null && def ? Double.valueOf(0) : result;
   }

   /**
    * Compute the result of the values added.
    */
   private Object compute() {
      Object best = null;

      for(int i = 0; i < values.size(); i++) {
         Object v = values.elementAt(i);

         if(best == null || MaxFormula.compare(v, best) < 0) {
            best = v;
         }
      }

      return best;
   }

   /**
    * Get the formula name.
    */
   @Override
   public String getName() {
      return "Min";
   }

   /**
    * Get the name shown to users.
    */
   @Override
   public String getDisplayName() {
      return "Min";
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
      MinFormula f = (MinFormula) super.clone();
      f.values = (Vector) values.clone();
      return f;
   }

   private int ptype;
   private Vector values = new Vector();
   private boolean def;
}
