package fendato.report.filter;

import java.util.Vector;

/**
 * Summary formula: the median of the values.
 */
public class MedianFormula implements PercentageFormula {
   /**
    * Create the formula.
    */
   public MedianFormula() {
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
      int mid = arr.length / 2;
      return Double.valueOf(arr.length % 2 == 1 ? arr[mid] : (arr[mid - 1] + arr[mid]) / 2);
   }

   /**
    * Get the formula name.
    */
   @Override
   public String getName() {
      return "Median";
   }

   /**
    * Get the name shown to users.
    */
   @Override
   public String getDisplayName() {
      return "Median";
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
      MedianFormula f = (MedianFormula) super.clone();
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

   private int ptype;
   private Vector values = new Vector();
   private boolean def;
}
