package fendato.uql.asset;

import fendato.uql.XCondition;
import fendato.uql.schema.XSchema;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * DateCondition is a range of dates relative to the day it is evaluated on:
 * a period (a year, quarter, month, week or day) and an offset in periods
 * from the current one (0 for this period, -1 for the last one). A date
 * meets the condition when it falls in the period.
 */
public class DateCondition extends XCondition {
   /**
    * A period of a year.
    */
   public static final int YEAR = 0;
   /**
    * A period of a quarter.
    */
   public static final int QUARTER = 1;
   /**
    * A period of a month.
    */
   public static final int MONTH = 2;
   /**
    * A period of a week.
    */
   public static final int WEEK = 3;
   /**
    * A period of a day.
    */
   public static final int DAY = 4;

   /**
    * Create a date condition of this year.
    */
   public DateCondition() {
      this(null, YEAR, 0);
   }

   /**
    * Create a date condition.
    * @param name the name shown for the range.
    * @param period the period, one of YEAR, QUARTER, MONTH, WEEK, DAY.
    * @param offset the periods from the current one, 0 for the current.
    */
   public DateCondition(String name, int period, int offset) {
      this.name = name;
      this.period = period;
      this.offset = offset;
      setType(XSchema.DATE);
   }

   /**
    * Get the name shown for the range.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the period, one of YEAR, QUARTER, MONTH, WEEK, DAY.
    */
   public int getPeriod() {
      return period;
   }

   /**
    * Get the offset in periods from the current one.
    */
   public int getOffset() {
      return offset;
   }

   /**
    * Get the range of dates for a day.
    * @param now the day the range is relative to.
    * @return the first moment of the range and the first moment after it.
    */
   public Date[] getRange(Date now) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(now);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      int field;
      int amount = 1;

      switch(period) {
      case YEAR:
         cal.set(Calendar.DAY_OF_YEAR, 1);
         field = Calendar.YEAR;
         break;
      case QUARTER:
         cal.set(Calendar.DAY_OF_MONTH, 1);
         cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
         field = Calendar.MONTH;
         amount = 3;
         break;
      case MONTH:
         cal.set(Calendar.DAY_OF_MONTH, 1);
         field = Calendar.MONTH;
         break;
      case WEEK:
         cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

         if(cal.getTime().after(now)) {
            cal.add(Calendar.WEEK_OF_YEAR, -1);
         }

         field = Calendar.WEEK_OF_YEAR;
         break;
      default:
         field = Calendar.DAY_OF_MONTH;
      }

      cal.add(field, offset * amount);
      Date start = cal.getTime();
      cal.add(field, amount);

      return new Date[] {start, cal.getTime()};
   }

   /**
    * Check if a date falls in the range of today.
    */
   @Override
   public boolean evaluate(Object value) {
      boolean result = false;

      if(value instanceof Date) {
         Date[] range = getRange(new Date());
         Date date = (Date) value;
         result = !date.before(range[0]) && date.before(range[1]);
      }

      return isNegated() ? !result : result;
   }

   /**
    * Write the name, period and offset.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" period=\"" + period + "\" offset=\"" + offset + "\"");

      if(name != null) {
         writer.print(" name=\"" + Tool.escape(name) + "\"");
      }
   }

   /**
    * Read the name, period and offset.
    */
   @Override
   protected void parseAttributes(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      period = Integer.parseInt(Tool.getAttribute(elem, "period"));
      offset = Integer.parseInt(Tool.getAttribute(elem, "offset"));
   }

   /**
    * Get the name of the range.
    */
   public String toString() {
      return name == null ? "DateCondition[" + period + "," + offset + "]" : name;
   }

   private String name;
   private int period;
   private int offset;
}
