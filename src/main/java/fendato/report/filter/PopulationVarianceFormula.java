package fendato.report.filter;

import java.util.Vector;

/**
 * Summary formula: the population variance.
 */
public class PopulationVarianceFormula implements Formula {
   /**
    * Create the formula.
    */
   public PopulationVarianceFormula() {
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
      double mean = 0;

      for(int i = 0; i < arr.length; i++) {
         mean += arr[i];
      }

      mean /= arr.length;
      double sum = 0;

      for(int i = 0; i < arr.length; i++) {
         sum += (arr[i] - mean) * (arr[i] - mean);
      }

      return Double.valueOf(sum / arr.length);
   }

   /**
    * Get the formula name.
    */
   @Override
   public String getName() {
      return "PopulationVariance";
   }

   /**
    * Get the name shown to users.
    */
   @Override
   public String getDisplayName() {
      return "PopulationVariance";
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
      PopulationVarianceFormula f = (PopulationVarianceFormula) super.clone();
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

   private Vector values = new Vector();
   private boolean def;
}
