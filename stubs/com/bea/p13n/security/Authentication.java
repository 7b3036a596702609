/*
 * Stand-in for com.bea.p13n.security.Authentication of the WebLogic Portal personalization (p13n) API, which no Maven
 * registry serves. Only what fendato.sree.web.portlet.WeblogicAuthenticationProvider
 * (run inside WebLogic Portal) calls.
 */
package com.bea.p13n.security;

import javax.security.auth.login.LoginException;

/**
 * Logs a user in to the portal's security realm.
 */
public class Authentication {
   /**
    * Authenticate a user; outside the portal server no realm accepts one.
    * @throws LoginException if the user is not accepted.
    */
   public static void authenticate(String user, String password) throws LoginException {
      throw new LoginException("not running inside WebLogic Portal");
   }
}
