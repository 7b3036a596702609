/*
 * Stand-in for org.apache.jetspeed.om.security.Role of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what the Jetspeed security plug-ins of fendato.sree.web.portlet (SRJetspeed*) calls.
 */
package org.apache.jetspeed.om.security;

/**
 * A role of the portal.
 */
public class Role {
   /**
    * Get the role's name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the role's name.
    */
   public void setName(String name) {
      this.name = name;
   }

   private String name;
}
