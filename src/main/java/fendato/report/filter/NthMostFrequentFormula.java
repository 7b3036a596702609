package fendato.report.filter;

import java.util.Vector;

/**
 * Summary formula: the nth most frequent value.
 */
public class NthMostFrequentFormula implements Formula {
   /**
    * Create the formula.
    * @param n the rank, 1 is the most frequent.
    */
   public NthMostFrequentFormula(int n) {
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
      java.util.Hashtable counts = new java.util.Hashtable();
      Vector order = new Vector();

      for(int i = 0; i < values.size(); i++) {
         Object v = values.elementAt(i);
         Integer cnt = (Integer) counts.get(v);

         if(cnt == null) {
            order.addElement(v);
         }

         counts.put(v, Integer.valueOf(cnt == null ? 1 : cnt.intValue() + 1));
      }

      // stable: values of equal frequency keep the order they came in
      Object[] arr = order.toArray();
      java.util.Arrays.sort(arr, (a, b) -> ((Integer) counts.get(b)).intValue() -
                            ((Integer) counts.get(a)).intValue());
      return n >= 1 && n <= arr.length ? arr[n - 1] : null;
   }

   /**
    * Get the formula name.
    */
   @Override
   public String getName() {
      return "NthMostFrequent";
   }

   /**
    * Get the name shown to users.
    */
   @Override
   public String getDisplayName() {
      return "NthMostFrequent";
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
      NthMostFrequentFormula f = (NthMostFrequentFormula) super.clone();
      f.values = (Vector) values.clone();
      return f;
   }

   private int n;
   private Vector values = new Vector();
   private boolean def;
}
