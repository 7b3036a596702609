package fendato.graph.scale;

import fendato.graph.data.DataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * CategoricalScale places the distinct values of its fields side by side, in
 * the order they first appear: value i takes the unit from i to i + 1 and is
 * mapped to its middle.
 */
public class CategoricalScale extends Scale {
   /**
    * Create a scale of the values of fields.
    */
   public CategoricalScale(String... fields) {
      super(fields);
   }

   /**
    * Collect the distinct values of the fields.
    */
   @Override
   public void init(DataSet data) {
      values.clear();
      String[] fields = getFields();

      for(int i = 0; data != null && i < fields.length; i++) {
         if(data.indexOfHeader(fields[i]) < 0) {
            continue;
         }

         for(int r = 0; r < data.getRowCount(); r++) {
            Object val = data.getData(fields[i], r);

            if(!values.contains(val)) {
               values.add(val);
            }
         }
      }
   }

   /**
    * Map a value to the middle of its unit, NaN if not a value of the scale.
    */
   @Override
   public double map(Object val) {
      int idx = values.indexOf(val);
      return idx < 0 ? Double.NaN : idx + 0.5;
   }

   /**
    * Get the lowest position, 0.
    */
   @Override
   public double getMin() {
      return 0;
   }

   /**
    * Get the highest position: the number of values.
    */
   @Override
   public double getMax() {
      return values.size();
   }

   /**
    * Get the ticks: the middle of each unit.
    */
   @Override
   public double[] getTicks() {
      double[] ticks = new double[values.size()];

      for(int i = 0; i < ticks.length; i++) {
         ticks[i] = i + 0.5;
      }

      return ticks;
   }

   /**
    * Get the labels of the ticks: the values.
    */
   @Override
   public Object[] getLabels() {
      return values.toArray();
   }

   // the values in order; a time scale keeps the starts of its intervals here
   List<Object> values = new ArrayList<>();
}
