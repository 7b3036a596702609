/*
 * Stand-in for org.apache.jetspeed.om.security.JetspeedUser of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what the Jetspeed security plug-ins of fendato.sree.web.portlet (SRJetspeed*) calls.
 */
package org.apache.jetspeed.om.security;

/**
 * A user of the portal.
 */
public class JetspeedUser {
   /**
    * Get the user's name.
    */
   public String getUserName() {
      return userName;
   }

   /**
    * Set the user's name.
    */
   public void setUserName(String userName) {
      this.userName = userName;
   }

   /**
    * Whether the user has logged in.
    */
   public boolean hasLoggedIn() {
      return Boolean.TRUE.equals(loggedIn);
   }

   /**
    * Set whether the user has logged in.
    */
   public void setHasLoggedIn(Boolean loggedIn) {
      this.loggedIn = loggedIn;
   }

   /**
    * Get the confirmation value of the account.
    */
   public String getConfirmed() {
      return confirmed;
   }

   /**
    * Set the confirmation value of the account (CONFIRMED once it is).
    */
   public void setConfirmed(String confirmed) {
      this.confirmed = confirmed;
   }

   private String userName;
   private Boolean loggedIn = Boolean.FALSE;
   private String confirmed;
}
