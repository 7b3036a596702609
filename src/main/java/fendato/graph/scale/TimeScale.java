package fendato.graph.scale;

import fendato.graph.data.DataSet;

import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

/**
 * TimeScale places the dates of its fields in intervals of a calendar unit
 * (a day by default), from the interval of the first date to that of the
 * last: interval i takes the unit from i to i + 1 and its dates are mapped
 * to its middle.
 */
public class TimeScale extends CategoricalScale {
   /**
    * Create a scale of the dates of fields, in days.
    */
   public TimeScale(String... fields) {
      super(fields);
   }

   /**
    * Set the calendar unit of the intervals (Calendar.YEAR, MONTH,
    * DAY_OF_MONTH, HOUR_OF_DAY, MINUTE or SECOND).
    */
   public void setUnit(int unit) {
      this.unit = unit;
   }

   /**
    * Work out the intervals from the first to the last date of the fields.
    */
   @Override
   public void init(DataSet data) {
      Date lo = null, hi = null;
      String[] fields = getFields();

      for(int i = 0; data != null && i < fields.length; i++) {
         if(data.indexOfHeader(fields[i]) < 0) {
            continue;
         }

         for(int r = 0; r < data.getRowCount(); r++) {
            Object val = data.getData(fields[i], r);

            if(val instanceof Date) {
               Date d = (Date) val;
               lo = lo == null || d.before(lo) ? d : lo;
               hi = hi == null || d.after(hi) ? d : hi;
            }
         }
      }

      values.clear();

      if(lo == null) {
         return;
      }

      if(!fill) {
         TreeSet<Date> set = new TreeSet<>();

         for(int i = 0; i < fields.length; i++) {
            for(int r = 0; data.indexOfHeader(fields[i]) >= 0 && r < data.getRowCount(); r++) {
               Object val = data.getData(fields[i], r);

               if(val instanceof Date) {
                  set.add(truncate((Date) val).getTime());
               }
            }
         }

         values.addAll(set);
         return;
      }

      Calendar cal = truncate(lo);

      while(!cal.getTime().after(hi)) {
         values.add(cal.getTime());
         cal.add(unit, 1);
      }
   }

   /**
    * Set whether the scale has an interval for each unit from the first to
    * the last date (the default), or only the intervals holding dates.
    */
   public void setFill(boolean fill) {
      this.fill = fill;
   }

   /**
    * Get the start of the interval of a date.
    */
   private Calendar truncate(Date date) {
      Calendar cal = Calendar.getInstance();
      int[] fields = {Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
                      Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
      int[] lows = {0, 1, 0, 0, 0, 0};
      int[] order = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
                     Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
      int level = 0;

      while(level < order.length && order[level] != unit) {
         level++;
      }

      cal.setTime(date);

      for(int i = level; i < fields.length; i++) {
         cal.set(fields[i], lows[i]);
      }

      return cal;
   }

   /**
    * Map a date to the middle of its interval, NaN if not a date in the
    * scale.
    */
   @Override
   public double map(Object val) {
      return val instanceof Date ? super.map(truncate((Date) val).getTime()) : Double.NaN;
   }

   /**
    * Get the number of intervals.
    */
   public int getIntervalCount() {
      return values.size();
   }

   private int unit = Calendar.DAY_OF_MONTH;
   private boolean fill = true;
}
