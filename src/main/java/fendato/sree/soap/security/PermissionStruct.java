package fendato.sree.soap.security;

import java.io.Serializable;
import java.util.Vector;

/**
 * Holds the read, write and delete permissions of an entry, as lists of
 * users and roles.
 */
   
public class PermissionStruct implements Serializable, Cloneable
{
   /**
    * Set the user list of 'R' permissions.
    */
   public void setReadUsers(String[] usersR) {
      this.usersR = usersR;
   }

   /**
    * Get the user list of 'R' permissions.
    */
   public String[] getReadUsers() {
      return usersR;
   }

   /**
    * Set the role list of 'R' permissions.
    */
   public void setReadRoles(String[] rolesR) {
      this.rolesR = rolesR;
   }

   /**
    * Get the role list of 'R' permissions.
    */
   public String[] getReadRoles() {
      return rolesR;
   }

   /**
    * Set the user list of 'W' permissions.
    */
   public void setWriteUsers(String[] usersW) {
      this.usersW = usersW;
   }

   /**
    * Get the user list of 'W' permissions.
    */
   public String[] getWriteUsers() {
      return usersW;
   }

   /**
    * Set the role list of 'W' permissions.
    */
   public void setWriteRoles(String[] rolesW) {
      this.rolesW = rolesW;
   }

   /**
    * Get the role list of 'W' permissions.
    */
   public String[] getWriteRoles() {
      return rolesW;
   }

   /**
    * Set the user list of 'D' permissions.
    */
   public void setDeleteUsers(String[] usersD) {
      this.usersD = usersD;
   }

   /**
    * Get the user list of 'D' permissions.
    */
   public String[] getDeleteUsers() {
      return usersD;
   }

   /**
    * Set the role list of 'D' permissions.
    */
   public void setDeleteRoles(String[] rolesD) {
      this.rolesD = rolesD;
   }

   /**
    * Get the role list of 'D' permissions.
    */
   public String[] getDeleteRoles() {
      return rolesD;
   }

   /**
    * Check if permission is given to a user.
    * @param permission 'r', 'w', or 'd'.
    */
   public boolean checkUser(String user, char permission) {
      String[] users = permission == 'r' ? usersR :
                       permission == 'w' ? usersW :
                       permission == 'd' ? usersD : null;

      if(users == null)
         return false;

      for(int i = 0; i < users.length; i++)
         if(users[i].equals(user))
            return true;

      return false;
   }

   /**
    * Check if permission is given to a role.
    * @param permission 'r', 'w', or 'd'.
    */
   public boolean checkRole(String role, char permission) {
      String[] roles = permission == 'r' ? rolesR :
                       permission == 'w' ? rolesW :
                       permission == 'd' ? rolesD : null;

      if(roles == null)
         return false;

      for(int i = 0; i < roles.length; i++)
         if(roles[i].equals(role))
            return true;

      return false;
   }

   /**
    * Remove a user from permission list.
    */
   void removeUser(String user) {
      usersR = remove(user, usersR);
      usersW = remove(user, usersW);
      usersD = remove(user, usersD);
   }

   /**
    * Remove a role from permission list.
    */
   void removeRole(String role) {
      rolesR = remove(role, rolesR);
      rolesW = remove(role, rolesW);
      rolesD = remove(role, rolesD);
   }

   /**
    * Remove a entity from a permission list.
    * @return new list with the entity removed.
    */
   private static String[] remove(Object element, Object[] allElements) {
      Vector copy = new Vector();

      for(int i = 0; i < allElements.length; i++) {
         if(!allElements[i].equals(element)) {
            copy.addElement(allElements[i]);
         }
      }

      String[] rc = new String[copy.size()];
      copy.copyInto(rc);
      return rc;
   }

   /**
    * Clone this permission.
    */
   public Object clone() {
      PermissionStruct clone = new PermissionStruct();

      clone.setReadUsers(usersR);
      clone.setReadRoles(rolesR);
      clone.setWriteUsers(usersW);
      clone.setWriteRoles(rolesW);
      clone.setDeleteUsers(usersD);
      clone.setDeleteRoles(rolesD);

      return clone;
   }

   /**
    * Empty arrays, not null, so checks and removals work on a new instance before any setter runs.
    */
   private String[] usersR = new String[0];
   private String[] rolesR = new String[0];
   private String[] usersW = new String[0];
   private String[] rolesW = new String[0];
   private String[] usersD = new String[0];
   private String[] rolesD = new String[0];
}
