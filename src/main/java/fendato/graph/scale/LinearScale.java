package fendato.graph.scale;

import fendato.graph.data.DataSet;

import java.util.ArrayList;

/**
 * LinearScale maps numbers to positions linearly. The range covers the
 * values of all its fields and zero, rounded out to the major increment.
 * A user minimum, maximum or increment replaces the worked out one.
 */
public class LinearScale extends Scale {
   /**
    * Create a scale of the values of fields.
    */
   public LinearScale(String... fields) {
      super(fields);
   }

   /**
    * Work out the range from the values of the fields.
    */
   @Override
   public void init(DataSet data) {
      double lo = 0, hi = 0;
      String[] fields = getFields();

      for(int i = 0; data != null && i < fields.length; i++) {
         if(data.indexOfHeader(fields[i]) < 0) {
            continue;
         }

         for(int r = 0; r < data.getRowCount(); r++) {
            Object val = data.getData(fields[i], r);

            if(val instanceof Number) {
               double d = map(val);

               if(!Double.isNaN(d) && !Double.isInfinite(d)) {
                  lo = Math.min(lo, d);
                  hi = Math.max(hi, d);
               }
            }
         }
      }

      double inc = increment != null ? increment.doubleValue() : niceInc(hi - lo);
      rinc = inc;
      min = userMin != null ? map0(userMin.doubleValue()) : Math.floor(lo / inc) * inc;
      max = userMax != null ? map0(userMax.doubleValue()) : Math.ceil(hi / inc) * inc;

      if(max <= min) {
         max = min + inc;
      }
   }

   /**
    * Get a round increment splitting a range into about five steps.
    */
   private static double niceInc(double range) {
      if(range <= 0) {
         return 1;
      }

      double step = Math.pow(10, Math.floor(Math.log10(range / 5)));
      double n = range / 5 / step;

      return step * (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10);
   }

   /**
    * Map a number to a position; null or a value that is not a number
    * gives NaN.
    */
   @Override
   public double map(Object val) {
      if(!(val instanceof Number)) {
         return Double.NaN;
      }

      return map0(((Number) val).doubleValue());
   }

   /**
    * Map a number of the data to a position.
    */
   protected double map0(double val) {
      return val;
   }

   /**
    * Get the lowest position.
    */
   @Override
   public double getMin() {
      return min;
   }

   /**
    * Get the highest position.
    */
   @Override
   public double getMax() {
      return max;
   }

   /**
    * Get the ticks: min, then one per increment up to max.
    */
   @Override
   public double[] getTicks() {
      ArrayList<Double> list = new ArrayList<>();

      for(double v = min; v <= max + rinc / 1e6; v += rinc) {
         list.add(v);
      }

      double[] arr = new double[list.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = list.get(i);
      }

      return arr;
   }

   /**
    * Get the labels of the ticks: the numbers of the data at the ticks.
    */
   @Override
   public Object[] getLabels() {
      double[] ticks = getTicks();
      Object[] labels = new Object[ticks.length];

      for(int i = 0; i < ticks.length; i++) {
         labels[i] = Double.valueOf(unmap(ticks[i]));
      }

      return labels;
   }

   /**
    * Map a position back to the number of the data.
    */
   protected double unmap(double pos) {
      return pos;
   }

   /**
    * Get the user major increment, or null if worked out.
    */
   public Number getIncrement() {
      return increment;
   }

   /**
    * Set the user major increment, null to work it out.
    */
   public void setIncrement(Number increment) {
      this.increment = increment;
   }

   /**
    * Get the user minor increment, or null for none.
    */
   public Number getMinorInc() {
      return minorInc;
   }

   /**
    * Set the user minor increment.
    */
   public void setMinorInc(Number minorInc) {
      this.minorInc = minorInc;
   }

   /**
    * Set the user minimum, null to work it out.
    */
   public void setMin(Number min) {
      this.userMin = min;
   }

   /**
    * Set the user maximum, null to work it out.
    */
   public void setMax(Number max) {
      this.userMax = max;
   }

   private Number increment, minorInc, userMin, userMax;
   private double min = 0, max = 1, rinc = 1;
}
