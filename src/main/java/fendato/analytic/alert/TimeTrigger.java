package fendato.analytic.alert;

import fendato.sree.schedule.TimeCondition;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.beans.BeanInfo;
import java.io.PrintWriter;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Time trigger.
 */
public class TimeTrigger extends AbstractTargetTrigger {
   /**
    * Get the time condition.
    * @return the time condition.
    */
   public TimeCondition getCondition() {
      return condition;
   }

   /**
    * Set the time condition.
    * @param condition the specified time condition.
    */
   public void setCondition(TimeCondition condition) {
      // The object is kept by reference, so the setters below change the caller's condition too.
      // None of the helpers check for null, so a null condition makes them throw.
      this.condition = condition;
   }

   // below are time condition helper methods

   /**
    * Get the schedule type.
    */
   public int getType() {
      // Each helper below only passes through to the current condition. It holds no state of its
      // own.
      return condition.getType();
   }

   /**
    * Set the schedule type.
    */
   public void setType(int type) {
      // A new type replaces the condition with a new TimeCondition, so every earlier setting is
      // dropped, including the time zone, time of day, dates, days, months and interval. Set the
      // type before the other fields. Setting the same type again keeps everything.
      if(type != condition.getType()) {
         this.condition = new TimeCondition();
         condition.setType(type);
      }
   }

   /**
    * Get the schedule time zone, null value indicates server default time zone.
    */
   public TimeZone getTimeZone() {
      return condition.getTimeZone();
   }

   /**
    * Set the schedule time zone, null value indicates server default time zone.
    */
   public void setTimeZone(TimeZone tz) {
      condition.setTimeZone(tz);
   }

   /**
    * Get the date for execute only once option.
    */
   public Date getDate() {
      return condition.getDate();
   }

   /**
    * Set the date for execute only once option.
    */
   public void setDate(Date date) {
      condition.setDate(date);
   }

   /**
    * Get the day of month for day of month option.
    */
   public int getDayOfMonth() {
      return condition.getDayOfMonth();
   }

   /**
    * Set the day of month for day of month option.
    */
   public void setDayOfMonth(int day) {
      condition.setDayOfMonth(day);
   }

   /**
    * Get the day of week for nth weekof month option.
    */
   public int getDayOfWeek() {
      return condition.getDayOfWeek();
   }

   /**
    * Set the day of week for nth weekof month option.
    */
   public void setDayOfWeek(int day) {
      condition.setDayOfWeek(day);
   }

   /**
    * Get the nth week in month for the nth weekof month option.
    */
   public int getWeekOfMonth() {
      return condition.getWeekOfMonth();
   }

   /**
    * Set the nth week in month for the nth weekof month option.
    */
   public void setWeekOfMonth(int week) {
      condition.setWeekOfMonth(week);
   }

   /**
    * Get the nth week in year for the nth week of year option.
    */
   public int getWeekOfYear() {
      return condition.getWeekOfYear();
   }

   /**
    * Set the nth week in year for the nth week of year option.
    */
   public void setWeekOfYear(int week) {
      condition.setWeekOfYear(week);
   }

   /**
    * Get the hour for the specified time.
    */
   public int getHour() {
      return condition.getHour();
   }

   /**
    * Set the hour for the specified time.
    */
   public void setHour(int hour) {
      condition.setHour(hour);
   }

   /**
    * Get the minute of the specified time.
    */
   public int getMinute() {
      return condition.getMinute();
   }

   /**
    * Set the minute of the specified time.
    */
   public void setMinute(int minute) {
      condition.setMinute(minute);
   }

   /**
    * Get the second of the specified time.
    */
   public int getSecond() {
      return condition.getSecond();
   }

   /**
    * Set the second of the specified time.
    */
   public void setSecond(int second) {
      condition.setSecond(second);
   }

   /**
    * Get the days of week for days of week option.
    */
   public int[] getDaysOfWeek() {
      return condition.getDaysOfWeek();
   }

   /**
    * Set the days of week for days of week option.
    */
   public void setDaysOfWeek(int[] daysOfWeek) {
      condition.setDaysOfWeek(daysOfWeek);
   }

   /**
    * Get the months of year for different option.
    */
   public int[] getMonthsOfYear() {
      return condition.getMonthsOfYear();
   }

   /**
    * Set the months of year for different option.
    */
   public void setMonthsOfYear(int[] monthsOfYear) {
      condition.setMonthsOfYear(monthsOfYear);
   }

   /**
    * Get the time interval for the interval time option.
    */
   public int getInterval() {
      return condition.getInterval();
   }

   /**
    * Set the time interval for the interval time option.
    */
   public void setInterval(int interval) {
      condition.setInterval(interval);
   }

   public boolean isWeekdayOnly() {
      return condition.isWeekdayOnly();
   }

   public void setWeekdayOnly(boolean value) {
      condition.setWeekdayOnly(value);
   }

   /**
    * Get the time to re-execute the task.
    */
   public long getRetryTime(long curr) {
      // The result depends only on the condition's schedule for the given time.
      return condition.getRetryTime(curr);
   }

   /**
    * Check if the condition is met.
    */
   public boolean check(long tm) {
      // Whether the trigger fires depends only on the time condition, not on any target data.
      return condition.check(tm);
   }

   public String getDisplayName() {
      return Catalog.getCatalog().getString("Time");
   }

   public String getDescription() {
      return Catalog.getCatalog().getString("trigger.time");
   }

   /**
    * This trigger provides no bean info, so callers always get null.
    */
   public BeanInfo getBeanInfo() {
      return null;
   }

   /**
    * Writes the attributes.
    */
   protected void writeMetaDataAttributes(PrintWriter writer) {

   }

   /**
    * Writes the content.
    */
   protected void writeMetaDataContent(PrintWriter writer) {

   }

   /**
    * Parses the attributes.
    */
   protected void parseMetaDataAttributes(Element elem) throws Exception {

   }

   /**
    * Parses the content.
    */
   protected void parseMetaDataContent(Element elem) throws Exception {

   }

   /**
    * Writes the attributes.
    */
   protected void writeReferenceAttributes(PrintWriter writer) {

   }

   /**
    * Writes the content.
    */
   protected void writeReferenceContent(PrintWriter writer) {
      // The condition's own XML is the whole reference content. parseReferenceContent finds it
      // again by the tag name "Condition".
      condition.writeXML(writer);
   }

   /**
    * Parses the attributes.
    */
   protected void parseReferenceAttributes(Element elem) throws Exception {

   }

   /**
    * Parses the content.
    */
   protected void parseReferenceContent(Element elem) throws Exception {
      Element cnode = Tool.getChildNodeByTagName(elem, "Condition");
      // A new condition is made before parsing, so no setting from the old one survives. A
      // caller's object passed to setCondition is replaced, not changed.
      condition = new TimeCondition();
      condition.parseXML(cnode);
   }

   // private data members
   private TimeCondition condition = new TimeCondition();
}
