package fendato.analytic.alert;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * TimePeriodDetailParameter class represents a detail parameter for a
 * column related to the time period for a target.
 */
public class TimePeriodDetailParameter extends DetailParameter {
   /**
    * Start period option.
    */
   public static final int START_PERIOD = 0;
   /**
    * End period option.
    */
   public static final int END_PERIOD = 1;
   /**
    * Current period option.
    */
   public static final int CURRENT_PERIOD = 2;
   /**
    * Start date option.
    */
   public static final int START_DATE = 0;
   /**
    * End date option.
    */
   public static final int END_DATE = 1;

   /**
    * Gets the period option, start, end, or current.
    *
    * @return the period option.
    */
   public int getPeriod() {
      return period;
   }

   /**
    * Sets the period option, start, end, or current.
    *
    * @param period the period option.
    */
   public void setPeriod(int period) {
      this.period = period;
   }

   /**
    * Gets the date option, start date or end date.
    *
    * @return the date option.
    */
   public int getDate() {
      return date;
   }

   /**
    * Sets the date option, start date or end date.
    *
    * @param date the date option.
    */
   public void setDate(int date) {
      this.date = date;
   }

   /**
    * Gets the value of the parameter.
    *
    * @param target the target for the parameter.
    *
    * @return the value of the parameter.
    */
   public Object getValue(Target target) throws Exception {
      // Null is returned when the period option is unknown, the target has no such period, the
      // date option is unknown, or the chosen date is unset.
      Date value = null;
      TimePeriod period = null;

      if(getPeriod() == START_PERIOD) {
         period = target.getStartPeriod();
      }
      else if(getPeriod() == END_PERIOD) {
         period = target.getEndPeriod();
      }
      else if(getPeriod() == CURRENT_PERIOD) {
         period = target.getCurrentPeriod();
      }

      if(period != null) {
         if(getDate() == START_DATE) {
            value = period.getStartDate();
         }
         else if(getDate() == END_DATE) {
            value = period.getEndDate();
         }
      }

      if(value != null) {
         if(getType().equals("date")) {
            // The hour, minute and second are cleared in the default time zone, but the
            // milliseconds are left as they were. For example, 14:05:09.250 becomes 00:00:00.250.
            value.setHours(0);
            value.setMinutes(0);
            value.setSeconds(0);
         }
         else if(getType().equals("time")) {
            // The value is the same instant, typed as java.sql.Time for a time column.
            value = new Time(value.getTime());
         }
         else if(getType().equals("timeInstant")) {
            // With nanos set to 0, the fraction of a second is dropped. For example, 12:00:00.750
            // becomes 12:00:00.000.
            value = new Timestamp(value.getTime());
            ((Timestamp) value).setNanos(0);
         }
      }

      return value;
   }

   /**
    * Writes the attributes.
    */
   protected void writeAttributes(PrintWriter writer) {
      // The options are written as integers, and a trailing space separates them from whatever is
      // written next.
      writer.print("period=\"");
      writer.print(getPeriod());
      writer.print("\" date=\"");
      writer.print(getDate());
      writer.print("\" ");
   }

   /**
    * Writes the content.
    */
   protected void writeContent(PrintWriter writer) {

   }

   /**
    * Parses the attributes.
    */
   protected void parseAttributes(Element elem) throws Exception {
      String value;

      // A missing attribute keeps the current value instead of resetting it. A non-numeric one
      // throws NumberFormatException.
      if((value = Tool.getAttribute(elem, "period")) != null) {
         setPeriod(Integer.parseInt(value));
      }

      if((value = Tool.getAttribute(elem, "date")) != null) {
         setDate(Integer.parseInt(value));
      }
   }

   /**
    * Parses the content.
    */
   protected void parseContent(Element elem) throws Exception {

   }

   // private data members
   private int period = START_PERIOD;
   private int date = START_DATE;
}
