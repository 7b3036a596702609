package fendato.sree.schedule;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * A condition met at given times: once at a date, every day, on a day of
 * the month, on days of the week, on a day of a week of the month or of a
 * week of the year, at a time of day.
 */
public class TimeCondition implements ScheduleCondition {
   /**
    * Once, at a date.
    */
   public static final int AT = 0;
   /**
    * Every day (every interval days), at a time.
    */
   public static final int EVERY_DAY = 1;
   /**
    * On a day of the month, in the months of the year given.
    */
   public static final int DAY_OF_MONTH = 2;
   /**
    * On a day of the week (or days of the week), every interval weeks.
    */
   public static final int DAY_OF_WEEK = 3;
   /**
    * On a day of a week of the month.
    */
   public static final int WEEK_OF_MONTH = 4;
   /**
    * On a day of a week of the year.
    */
   public static final int WEEK_OF_YEAR = 5;

   /**
    * Create an every day condition at midnight.
    */
   public TimeCondition() {
   }

   /**
    * A condition met once at a date.
    */
   public static TimeCondition at(Date date) {
      TimeCondition cond = new TimeCondition();
      cond.type = AT;
      cond.date = date;
      cond.hour = cond.minute = cond.second = -1;
      return cond;
   }

   /**
    * A condition met every day at a time.
    */
   public static TimeCondition at(int hour, int minute, int second) {
      TimeCondition cond = new TimeCondition();
      cond.type = EVERY_DAY;
      cond.setTime(hour, minute, second);
      return cond;
   }

   /**
    * A condition met on a day of the month at a time.
    */
   public static TimeCondition atDayOfMonth(int day, int hour, int minute,
                                            int second) {
      TimeCondition cond = at(hour, minute, second);
      cond.type = DAY_OF_MONTH;
      cond.dayOfMonth = day;
      return cond;
   }

   /**
    * A condition met on a day of the week (Calendar.SUNDAY...) at a time.
    */
   public static TimeCondition atDayOfWeek(int day, int hour, int minute,
                                           int second) {
      TimeCondition cond = at(hour, minute, second);
      cond.type = DAY_OF_WEEK;
      cond.dayOfWeek = day;
      return cond;
   }

   /**
    * A condition met on a day of a week of the month at a time.
    */
   public static TimeCondition atWeekOfMonth(int week, int day, int hour,
                                             int minute, int second) {
      TimeCondition cond = atDayOfWeek(day, hour, minute, second);
      cond.type = WEEK_OF_MONTH;
      cond.weekOfMonth = week;
      return cond;
   }

   /**
    * A condition met on a day of a week of the year at a time.
    */
   public static TimeCondition atWeekOfYear(int week, int day, int hour,
                                            int minute, int second) {
      TimeCondition cond = atDayOfWeek(day, hour, minute, second);
      cond.type = WEEK_OF_YEAR;
      cond.weekOfYear = week;
      return cond;
   }

   private void setTime(int hour, int minute, int second) {
      this.hour = hour;
      this.minute = minute;
      this.second = second;
   }

   /**
    * Check if the condition is met at the time: a run time falls in the
    * minute before it.
    */
   public boolean check(long now) {
      long next = getRetryTime(now - TOLERANCE);
      return next >= 0 && next <= now;
   }

   /**
    * Get the first run time at or after the given time.
    * @return the time, or -1 if there is none.
    */
   public long getRetryTime(long now) {
      if(type == AT) {
         return date != null && date.getTime() >= now ? date.getTime() : -1;
      }

      Calendar cal = Calendar.getInstance(getZone());
      cal.setTimeInMillis(now);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);

      // look ahead day by day, a year's run is always found in this span
      for(int i = 0; i < MAX_DAYS; i++) {
         if(isRunDay(cal)) {
            Calendar run = (Calendar) cal.clone();
            run.set(Calendar.HOUR_OF_DAY, Math.max(hour, 0));
            run.set(Calendar.MINUTE, Math.max(minute, 0));
            run.set(Calendar.SECOND, Math.max(second, 0));

            if(run.getTimeInMillis() >= now) {
               return run.getTimeInMillis();
            }
         }

         cal.add(Calendar.DATE, 1);
      }

      return -1;
   }

   /**
    * Check if the day (at midnight) is a day to run on.
    */
   private boolean isRunDay(Calendar cal) {
      int dow = cal.get(Calendar.DAY_OF_WEEK);
      int n = interval <= 0 ? 1 : interval;

      switch(type) {
      case EVERY_DAY:
         if(weekdayOnly && (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY)) {
            return false;
         }

         return epochDay(cal) % n == 0;
      case DAY_OF_MONTH:
         if(!inMonths(cal)) {
            return false;
         }

         int last = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
         int day = dayOfMonth > last ? last : dayOfMonth;
         return cal.get(Calendar.DAY_OF_MONTH) == day;
      case DAY_OF_WEEK:
         if(!isDayOfWeek(dow)) {
            return false;
         }

         return (epochDay(cal) + 3) / 7 % n == 0;
      case WEEK_OF_MONTH:
         return inMonths(cal) && dow == dayOfWeek &&
            (cal.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1 == weekOfMonth;
      case WEEK_OF_YEAR:
         return dow == dayOfWeek &&
            cal.get(Calendar.WEEK_OF_YEAR) == weekOfYear;
      default:
         return false;
      }
   }

   private boolean isDayOfWeek(int dow) {
      if(daysOfWeek != null && daysOfWeek.length > 0) {
         for(int i = 0; i < daysOfWeek.length; i++) {
            if(daysOfWeek[i] == dow) {
               return true;
            }
         }

         return false;
      }

      return dow == dayOfWeek;
   }

   private boolean inMonths(Calendar cal) {
      if(monthsOfYear == null || monthsOfYear.length == 0) {
         return true;
      }

      int month = cal.get(Calendar.MONTH);

      for(int i = 0; i < monthsOfYear.length; i++) {
         if(monthsOfYear[i] == month) {
            return true;
         }
      }

      return false;
   }

   /**
    * Days since 1970-01-01 of the calendar's date, counting the interval.
    */
   private static long epochDay(Calendar cal) {
      long off = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
      return (cal.getTimeInMillis() + off) / 86400000L;
   }

   private TimeZone getZone() {
      return timeZone == null ? TimeZone.getDefault() : timeZone;
   }

   /**
    * Get the condition type (AT, EVERY_DAY, DAY_OF_MONTH ...).
    */
   public int getType() {
      return type;
   }

   /**
    * Set the condition type.
    */
   public void setType(int type) {
      this.type = type;
   }

   /**
    * Get the time zone the times are given in (null for the default).
    */
   public TimeZone getTimeZone() {
      return timeZone;
   }

   /**
    * Set the time zone the times are given in.
    */
   public void setTimeZone(TimeZone timeZone) {
      this.timeZone = timeZone;
   }

   /**
    * Get the date of a one time condition.
    */
   public Date getDate() {
      return date;
   }

   /**
    * Set the date of a one time condition.
    */
   public void setDate(Date date) {
      this.date = date;
   }

   /**
    * Get the day of the month.
    */
   public int getDayOfMonth() {
      return dayOfMonth;
   }

   /**
    * Set the day of the month.
    */
   public void setDayOfMonth(int dayOfMonth) {
      this.dayOfMonth = dayOfMonth;
   }

   /**
    * Get the day of the week.
    */
   public int getDayOfWeek() {
      return dayOfWeek;
   }

   /**
    * Set the day of the week.
    */
   public void setDayOfWeek(int dayOfWeek) {
      this.dayOfWeek = dayOfWeek;
   }

   /**
    * Get the week of the month.
    */
   public int getWeekOfMonth() {
      return weekOfMonth;
   }

   /**
    * Set the week of the month.
    */
   public void setWeekOfMonth(int weekOfMonth) {
      this.weekOfMonth = weekOfMonth;
   }

   /**
    * Get the week of the year.
    */
   public int getWeekOfYear() {
      return weekOfYear;
   }

   /**
    * Set the week of the year.
    */
   public void setWeekOfYear(int weekOfYear) {
      this.weekOfYear = weekOfYear;
   }

   /**
    * Get the hour of the day.
    */
   public int getHour() {
      return hour;
   }

   /**
    * Set the hour of the day.
    */
   public void setHour(int hour) {
      this.hour = hour;
   }

   /**
    * Get the minute.
    */
   public int getMinute() {
      return minute;
   }

   /**
    * Set the minute.
    */
   public void setMinute(int minute) {
      this.minute = minute;
   }

   /**
    * Get the second.
    */
   public int getSecond() {
      return second;
   }

   /**
    * Set the second.
    */
   public void setSecond(int second) {
      this.second = second;
   }

   /**
    * Get the days of the week of a weekly condition.
    */
   public int[] getDaysOfWeek() {
      return daysOfWeek;
   }

   /**
    * Set the days of the week of a weekly condition.
    */
   public void setDaysOfWeek(int[] daysOfWeek) {
      this.daysOfWeek = daysOfWeek;
   }

   /**
    * Get the months (Calendar.JANUARY...) of a monthly condition.
    */
   public int[] getMonthsOfYear() {
      return monthsOfYear;
   }

   /**
    * Set the months (Calendar.JANUARY...) of a monthly condition.
    */
   public void setMonthsOfYear(int[] monthsOfYear) {
      this.monthsOfYear = monthsOfYear;
   }

   /**
    * Get the interval in days (daily) or weeks (weekly).
    */
   public int getInterval() {
      return interval;
   }

   /**
    * Set the interval in days (daily) or weeks (weekly).
    */
   public void setInterval(int interval) {
      this.interval = interval;
   }

   /**
    * Check if a daily condition skips Saturdays and Sundays.
    */
   public boolean isWeekdayOnly() {
      return weekdayOnly;
   }

   /**
    * Set if a daily condition skips Saturdays and Sundays.
    */
   public void setWeekdayOnly(boolean weekdayOnly) {
      this.weekdayOnly = weekdayOnly;
   }

   /**
    * Write the condition as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<Condition type=\"TimeCondition\" ttype=\"" + type +
         "\" hour=\"" + hour + "\" minute=\"" + minute + "\" second=\"" +
         second + "\" dayOfMonth=\"" + dayOfMonth + "\" dayOfWeek=\"" +
         dayOfWeek + "\" weekOfMonth=\"" + weekOfMonth + "\" weekOfYear=\"" +
         weekOfYear + "\" interval=\"" + interval + "\" weekdayOnly=\"" +
         weekdayOnly + "\"");

      if(date != null) {
         writer.print(" date=\"" + date.getTime() + "\"");
      }

      if(timeZone != null) {
         writer.print(" timeZone=\"" + Tool.escape(timeZone.getID()) + "\"");
      }

      if(daysOfWeek != null) {
         writer.print(" daysOfWeek=\"" + join(daysOfWeek) + "\"");
      }

      if(monthsOfYear != null) {
         writer.print(" monthsOfYear=\"" + join(monthsOfYear) + "\"");
      }

      writer.println("/>");
   }

   /**
    * Read the condition from XML.
    */
   public void parseXML(Element elem) throws Exception {
      type = getInt(elem, "ttype", EVERY_DAY);
      hour = getInt(elem, "hour", 0);
      minute = getInt(elem, "minute", 0);
      second = getInt(elem, "second", 0);
      dayOfMonth = getInt(elem, "dayOfMonth", 1);
      dayOfWeek = getInt(elem, "dayOfWeek", Calendar.MONDAY);
      weekOfMonth = getInt(elem, "weekOfMonth", 1);
      weekOfYear = getInt(elem, "weekOfYear", 1);
      interval = getInt(elem, "interval", 1);
      weekdayOnly = "true".equals(Tool.getAttribute(elem, "weekdayOnly"));
      String str = Tool.getAttribute(elem, "date");
      date = str == null ? null : new Date(Long.parseLong(str));
      str = Tool.getAttribute(elem, "timeZone");
      timeZone = str == null ? null : TimeZone.getTimeZone(str);
      daysOfWeek = split(Tool.getAttribute(elem, "daysOfWeek"));
      monthsOfYear = split(Tool.getAttribute(elem, "monthsOfYear"));
   }

   private static int getInt(Element elem, String name, int def) {
      String str = Tool.getAttribute(elem, name);
      return str == null || str.length() == 0 ? def : Integer.parseInt(str);
   }

   private static String join(int[] arr) {
      StringBuffer buf = new StringBuffer();

      for(int i = 0; i < arr.length; i++) {
         buf.append(i > 0 ? "," : "").append(arr[i]);
      }

      return buf.toString();
   }

   private static int[] split(String str) {
      if(str == null) {
         return null;
      }

      String[] items = Tool.split(str, ',');
      int[] arr = new int[items.length];

      for(int i = 0; i < items.length; i++) {
         arr[i] = Integer.parseInt(items[i].trim());
      }

      return arr;
   }

   public boolean equals(Object obj) {
      if(!(obj instanceof TimeCondition)) {
         return false;
      }

      TimeCondition c = (TimeCondition) obj;
      return type == c.type && hour == c.hour && minute == c.minute &&
         second == c.second && dayOfMonth == c.dayOfMonth &&
         dayOfWeek == c.dayOfWeek && weekOfMonth == c.weekOfMonth &&
         weekOfYear == c.weekOfYear && interval == c.interval &&
         weekdayOnly == c.weekdayOnly && Tool.equals(date, c.date) &&
         Tool.equals(timeZone, c.timeZone) &&
         java.util.Arrays.equals(daysOfWeek, c.daysOfWeek) &&
         java.util.Arrays.equals(monthsOfYear, c.monthsOfYear);
   }

   public int hashCode() {
      return type * 31 * 31 + hour * 31 + minute;
   }

   public String toString() {
      return "TimeCondition: type " + type + " " + hour + ":" + minute + ":" +
         second + (date == null ? "" : " " + date);
   }

   private static final long TOLERANCE = 60000;
   private static final int MAX_DAYS = 800;
   private int type = EVERY_DAY;
   private TimeZone timeZone;
   private Date date;
   private int dayOfMonth = 1;
   private int dayOfWeek = Calendar.MONDAY;
   private int weekOfMonth = 1;
   private int weekOfYear = 1;
   private int hour = 0;
   private int minute = 0;
   private int second = 0;
   private int[] daysOfWeek;
   private int[] monthsOfYear;
   private int interval = 1;
   private boolean weekdayOnly;
}
