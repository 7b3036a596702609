/*
 * Stand-in for com.bea.p13n.usermgmt.GroupManagerHome of the WebLogic Portal personalization (p13n) API, which no Maven
 * registry serves. Only what fendato.sree.web.portlet.WeblogicAuthenticationProvider
 * (run inside WebLogic Portal) calls.
 */
package com.bea.p13n.usermgmt;

/**
 * The home of the group manager bean, found through JNDI.
 */
public interface GroupManagerHome {
   /**
    * Create the group manager.
    */
   GroupManager create() throws Exception;
}
