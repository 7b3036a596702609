package fendato.util;

import fendato.report.ReportLog;

import java.io.Serializable;

/**
 * The ReportKey class stores the home and admin properties of a report.
 */
public class ReportKey implements Serializable, Cloneable {
   /**
    * Constructs an ReportKey object with the specified home.
    */
   public ReportKey(String home) {
      this.home = home;
   }

   /**
    * Gets the home for this report.
    * @return Home.
    */
   public String getHome() {
      return home;
   }

   /**
    * Checks if this key is for Administrative mode.
    * @return <tt>true</tt> if Administrative mode.
    */
   public boolean isAdministrative() {
      return admin;
   }

   /**
    * Creates a report key to reflect the administrative property of
    * current thread.
    */
   public ReportKey createAdministrativeReportKey() {
      // The shallow copy shares the home string, and only admin is changed on the copy.
      ReportKey nkey = (ReportKey) clone();
      // Takes the admin flag of the thread calling this method, not of any thread that later uses
      // the key.
      nkey.admin = GroupedThread.isThreadAdministrative();
      return nkey;
   }

   /**
    * Test if two report keys' content are the same.
    */
   @Override
   public boolean equals(Object obj) {
      if(obj instanceof ReportKey) {
	 ReportKey rp = (ReportKey) obj;
	 // The same home in admin and normal mode makes two distinct keys; hashCode keeps the same
	 // split.
	 return (home == null ? rp.getHome() == null :
	    home.equals(rp.getHome())) && rp.admin == admin;
      }
      else {
	 return false;
      }
   }

   /**
    * Get a hash code for this object.
    * @return the hash code of this object.
    */
   @Override
   public int hashCode() {
      // For example, a null home with admin set hashes to 17.
      return (home == null ? 0 : home.hashCode()) + (admin ? 17 : 0);
   }

   /**
    * Make a shallow copy of this object.
    */
   @Override
   public Object clone() {
      try {
	 return super.clone();
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
	 return null;
      }
   }

   /**
    * Get the string representation of the object.
    * @return  a string representation of the object.
    */
   @Override
   public String toString() {
      // Keys that differ only in admin print alike; getDescription shows both fields.
      return home;
   }

   /**
    * Gets the description for this report key.
    * @return report key description.
    */
   public String getDescription() {
      return "ReportKey:[" + home + "][" + admin + "]";
   }

   /**
    * The constructor overwrites this default, so home may be null.
    */
   private String home = "";
   private boolean admin = false; // administrative only
}
