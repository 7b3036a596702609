/*
 * Stand-in for org.apache.jetspeed.services.security.turbine.TurbineUserManagement of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedUserManagement calls.
 */
package org.apache.jetspeed.services.security.turbine;

import java.security.Principal;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.services.security.JetspeedSecurityException;

/**
 * The user management service over the Turbine user store.
 */
public class TurbineUserManagement {
   /**
    * Get the user of a principal.
    */
   public JetspeedUser getUser(Principal principal) throws JetspeedSecurityException {
      JetspeedUser user = new JetspeedUser();
      user.setUserName(principal.getName());
      return user;
   }
}
