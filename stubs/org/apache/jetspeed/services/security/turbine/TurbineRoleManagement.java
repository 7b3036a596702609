/*
 * Stand-in for org.apache.jetspeed.services.security.turbine.TurbineRoleManagement of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedRoleManagement calls.
 */
package org.apache.jetspeed.services.security.turbine;

import javax.servlet.ServletConfig;

import org.apache.jetspeed.om.security.Role;
import org.apache.jetspeed.services.security.JetspeedSecurityException;
import org.apache.turbine.services.InitializationException;

/**
 * The role management service over the Turbine role store.
 */
public class TurbineRoleManagement {
   /**
    * Start the service.
    */
   public void init(ServletConfig config) throws InitializationException {
   }

   /**
    * Get a role by its name.
    */
   public Role getRole(String name) throws JetspeedSecurityException {
      Role role = new Role();
      role.setName(name);
      return role;
   }
}
