/*
 * Stand-in for com.bea.p13n.usermgmt.UserManagerHome of the WebLogic Portal personalization (p13n) API, which no Maven
 * registry serves. Only what fendato.sree.web.portlet.WeblogicAuthenticationProvider
 * (run inside WebLogic Portal) calls.
 */
package com.bea.p13n.usermgmt;

/**
 * The home of the user manager bean, found through JNDI.
 */
public interface UserManagerHome {
   /**
    * Create the user manager.
    */
   UserManager create() throws Exception;
}
