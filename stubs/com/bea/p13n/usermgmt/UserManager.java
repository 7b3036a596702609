/*
 * Stand-in for com.bea.p13n.usermgmt.UserManager of the WebLogic Portal personalization (p13n) API, which no Maven
 * registry serves. Only what fendato.sree.web.portlet.WeblogicAuthenticationProvider
 * (run inside WebLogic Portal) calls.
 */
package com.bea.p13n.usermgmt;

import java.rmi.RemoteException;
import java.util.List;

/**
 * The portal's user manager (a session bean).
 */
public interface UserManager {
   /**
    * Get the names of the users matching a pattern, at most max of them.
    */
   List getUserNames(String pattern, int max) throws RemoteException;
}
