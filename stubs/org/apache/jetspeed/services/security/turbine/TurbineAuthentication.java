/*
 * Stand-in for org.apache.jetspeed.services.security.turbine.TurbineAuthentication of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedAuthentication calls.
 */
package org.apache.jetspeed.services.security.turbine;

import javax.servlet.ServletConfig;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.services.security.LoginException;
import org.apache.turbine.services.InitializationException;
import org.apache.turbine.util.RunData;

/**
 * The authentication service over the Turbine user store. The run data of
 * the request a thread serves is the one the portal bound to that thread
 * (Jetspeed's run data service).
 */
public class TurbineAuthentication {
   /**
    * Start the service.
    */
   public void init(ServletConfig config) throws InitializationException {
   }

   /**
    * Get the anonymous user, who has not logged in.
    */
   public JetspeedUser getAnonymousUser() throws LoginException {
      JetspeedUser user = new JetspeedUser();
      user.setUserName("anon");
      return user;
   }

   /**
    * Get the run data of the request the current thread serves.
    */
   public RunData getRunData() {
      return (RunData) runData.get();
   }

   /**
    * Bind the run data of the request the current thread serves (null
    * when the request is done).
    */
   public static void setRunData(RunData data) {
      runData.set(data);
   }

   private static ThreadLocal runData = new ThreadLocal();
}
