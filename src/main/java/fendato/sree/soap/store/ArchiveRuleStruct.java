package fendato.sree.soap.store;

import java.io.Serializable;
import java.util.Date;

/**
 * An archive rule as a SOAP client sees it: its type (AgeArchiveRule, DateArchiveRule or
 * VersionArchiveRule) and the values of that type.
 */
public class ArchiveRuleStruct implements Serializable {
   /**
    * Get the type of the rule.
    */
   public String getType() {
      return type;
   }

   /**
    * Set the type of the rule.
    */
   public void setType(String type) {
      this.type = type;
   }

   /**
    * Get the years an age rule keeps a report.
    */
   public int getYear() {
      return year;
   }

   /**
    * Set the years an age rule keeps a report.
    */
   public void setYear(int year) {
      this.year = year;
   }

   /**
    * Get the months an age rule keeps a report.
    */
   public int getMonth() {
      return month;
   }

   /**
    * Set the months an age rule keeps a report.
    */
   public void setMonth(int month) {
      this.month = month;
   }

   /**
    * Get the days an age rule keeps a report.
    */
   public int getDay() {
      return day;
   }

   /**
    * Set the days an age rule keeps a report.
    */
   public void setDay(int day) {
      this.day = day;
   }

   /**
    * Get the date until which a date rule keeps a report.
    */
   public Date getDate() {
      return date;
   }

   /**
    * Set the date until which a date rule keeps a report.
    */
   public void setDate(Date date) {
      this.date = date;
   }

   /**
    * Get the number of versions a version rule keeps.
    */
   public int getVersion() {
      return version;
   }

   /**
    * Set the number of versions a version rule keeps.
    */
   public void setVersion(int version) {
      this.version = version;
   }

   private String type;
   private int year;
   private int month;
   private int day;
   private Date date;
   private int version;
}
