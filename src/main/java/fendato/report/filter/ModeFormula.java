package fendato.report.filter;

import java.util.Vector;

/**
 * Summary formula: the most frequent value.
 */
public class ModeFormula implements Formula {
   /**
    * Create the formula.
    */
   public ModeFormula() {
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
      return arr[0];
   }

   /**
    * Get the formula name.
    */
   @Override
   public String getName() {
      return "Mode";
   }

   /**
    * Get the name shown to users.
    */
   @Override
   public String getDisplayName() {
      return "Mode";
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
      ModeFormula f = (ModeFormula) super.clone();
      f.values = (Vector) values.clone();
      return f;
   }

   private Vector values = new Vector();
   private boolean def;
}
