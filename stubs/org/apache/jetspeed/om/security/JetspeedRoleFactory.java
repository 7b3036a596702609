/*
 * Stand-in for org.apache.jetspeed.om.security.JetspeedRoleFactory of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what the Jetspeed security plug-ins of fendato.sree.web.portlet (SRJetspeed*) calls.
 */
package org.apache.jetspeed.om.security;

import org.apache.jetspeed.services.security.RoleException;

/**
 * Makes role objects.
 */
public class JetspeedRoleFactory {
   /**
    * Make a role object; a new role if isNew is true.
    */
   public static Role getInstance(boolean isNew) throws RoleException {
      return new Role();
   }
}
