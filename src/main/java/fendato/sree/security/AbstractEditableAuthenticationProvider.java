package fendato.sree.security;

import java.util.HashSet;
import java.util.Iterator;

/**
 * AbstractEditableAuthenticationProvider provides a default implementation
 * for method in the <tt>EditableAuthenticationProvider</tt> interface.
 *
 */
public abstract class AbstractEditableAuthenticationProvider extends AbstractAuthenticationProvider
   implements EditableAuthenticationProvider
{
   /**
    * Add a new user.
    * @param user user to add.
    */
   public void addUser(User user) {
   }

   /**
    * Add a new group.
    * @param group group to add.
    */
   public void addGroup(Group group) {
   }

   /**
    * Add a new role.
    * @param role role to add.
    */
   public void addRole(Role role) {
   }

   /**
    * Udpate a user.
    * @param name the name of the user.
    * @param user updated user.
    */
   public void setUser(String name, User user) {
   }

   /**
    * Udpate a group.
    * @param name the name of the group.
    * @param group updated group.
    */
   public void setGroup(String name, Group group) {
   }

   /**
    * Update a role.
    * @param name the name of the role.
    * @param role updated role.
    */
   public void setRole(String name, Role role) {
   }

   /**
    * Remove a user.
    * @param name the name of the user.
    */
   public void removeUser(String name) {
   }

   /**
    * Remove a group.
    * @param name the name of the group.
    */
   public void removeGroup(String name) {
   }

   /**
    * Remove specified role.
    * @param name the name of role to remove.
    */
   public void removeRole(String name) {
   }

   /**
    * Change user password.
    * @param user the name of the user.
    * @param password the new password.
    */
   @Override
   public void changePassword(String user, String password) throws SRSecurityException {
   }

   /**
    * Add a authentication change listener.
    */
   public void addAuthenticationChangeListener(AuthenticationChangeListener listener) {
      listeners.add(listener);
   }

   /**
    * Remove a authentication change listener.
    */
   public void removeAuthenticationChangeListener(AuthenticationChangeListener listener) {
      listeners.remove(listener);
   }

   /**
    * Fire authentication change event.
    */
   protected void fireAuthenticationChanged(String oldName, String newName, int type,
                                            boolean removed)
   {
      // The event is built only when there is at least one listener, and every listener then
      // receives the same instance.
      AuthenticationChangeEvent event = null;
      Iterator iterator = listeners.iterator();

      // HashSet gives no fixed order, so listeners must not depend on being called before or after
      // one another.
      while(iterator.hasNext()) {
         if(event == null) {
            event = new AuthenticationChangeEvent(this, oldName, newName, type, removed);
         }

         ((AuthenticationChangeListener) iterator.next()).authenticationChanged(event);
      }
   }

   /**
    * A set, so adding the same listener twice registers it once, and a single remove drops it.
    * Listeners must not add or remove listeners during a callback, because the HashSet iterator
    * would then throw ConcurrentModificationException.
    */
   private HashSet listeners = new HashSet();
}
