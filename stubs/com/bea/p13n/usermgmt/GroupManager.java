/*
 * Stand-in for com.bea.p13n.usermgmt.GroupManager of the WebLogic Portal personalization (p13n) API, which no Maven
 * registry serves. Only what fendato.sree.web.portlet.WeblogicAuthenticationProvider
 * (run inside WebLogic Portal) calls.
 */
package com.bea.p13n.usermgmt;

import java.rmi.RemoteException;
import java.util.List;

/**
 * The portal's group manager (a session bean).
 */
public interface GroupManager {
   /**
    * Get the names of all groups.
    */
   List getAllGroupNames() throws RemoteException;

   /**
    * Get the names of the groups a user belongs to.
    */
   List getGroupNamesForUser(String user) throws RemoteException;

   /**
    * Get the names of the users of a group.
    */
   List getUsernamesForGroup(String group) throws RemoteException;
}
