/*
 * Stand-in for com.ibm.wps.puma.beans.UserAccessBean of the WebSphere Portal user management (puma) API, which no Maven
 * registry serves. Only what fendato.sree.web.portlet.WebsphereAuthenticationProvider
 * (run inside WebSphere Portal) calls.
 */
package com.ibm.wps.puma.beans;

import com.ibm.wps.puma.Group;
import com.ibm.wps.puma.User;

import java.util.Vector;

/**
 * Looks up the portal's users and groups. Outside the portal server there is
 * no user registry: every look-up fails.
 */
public class UserAccessBean {
   /**
    * Find a user by ID.
    */
   public User findUserById(String id) {
      throw notInPortal();
   }

   /**
    * Find all users.
    */
   public Vector findUserAll() {
      throw notInPortal();
   }

   /**
    * Find a group by ID.
    */
   public Group findGroupById(String id) {
      throw notInPortal();
   }

   /**
    * Find the groups of a user.
    */
   public Vector findGroupByUser(User user) {
      throw notInPortal();
   }

   /**
    * Find all groups.
    */
   public Vector findGroupAll() {
      throw notInPortal();
   }

   /**
    * Check a user's password.
    */
   public boolean verifyPassword(User user, char[] password) {
      throw notInPortal();
   }

   private static IllegalStateException notInPortal() {
      return new IllegalStateException("not running inside WebSphere Portal");
   }
}
