package fendato.report.filter;

import java.util.Vector;

/**
 * Summary formula: the nth smallest value.
 */
public class NthSmallestFormula implements Formula {
   /**
    * Create the formula.
    * @param n the rank, 1 is the smallest.
    */
   public NthSmallestFormula(int n) {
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
      return n >= 1 && n <= arr.length ? Double.valueOf(arr[n - 1]) : null;
   }

   /**
    * Get the formula name.
    */
   @Override
   public String getName() {
      return "NthSmallest";
   }

   /**
    * Get the name shown to users.
    */
   @Override
   public String getDisplayName() {
      return "NthSmallest";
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
      NthSmallestFormula f = (NthSmallestFormula) super.clone();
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
