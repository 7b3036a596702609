package fendato.report.filter;

import java.util.Vector;

/**
 * Summary formula: the pth percentile of the values.
 */
public class PthPercentileFormula implements Formula {
   /**
    * Create the formula.
    * @param n the percentile, 0 to 100.
    */
   public PthPercentileFormula(int n) {
      this.n = n;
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
      double[] arr = numbers();
      // linear interpolation between the closest ranks
      double pos = (arr.length - 1) * Math.max(0, Math.min(100, n)) / 100.0;
      int lo = (int) Math.floor(pos);
      int hi = (int) Math.ceil(pos);
      return Double.valueOf(arr[lo] + (arr[hi] - arr[lo]) * (pos - lo));
   }

   /**
    * Get the formula name.
    */
   @Override
   public String getName() {
      return "PthPercentile";
   }

   /**
    * Get the name shown to users.
    */
   @Override
   public String getDisplayName() {
      return "PthPercentile";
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
      PthPercentileFormula f = (PthPercentileFormula) super.clone();
      f.values = (Vector) values.clone();
      return f;
   }

   /**
    * Get the values as sorted numbers.
    */
   private double[] numbers() {
      double[] arr = new double[values.size()];

      for(int i = 0; i < arr.length; i++) {
         Object v = values.elementAt(i);
         arr[i] = v instanceof Number ? ((Number) v).doubleValue() :
            Double.parseDouble(v.toString());
      }

      java.util.Arrays.sort(arr);
      return arr;
   }

   private int n;
   private Vector values = new Vector();
   private boolean def;
}
