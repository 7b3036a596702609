package fendato.sree.security;

/**
 * EditableAuthenticationProvider providers an uniform API to manage users,
 * groups and roles from a concreate user repository, such as a LDAP directory,
 * a database or a file.
 *
 */
public interface EditableAuthenticationProvider extends AuthenticationProvider {
   /**
    * Add a new user.
    * @param user user to add.
    */
   public void addUser(User user);

   /**
    * Add a new group.
    * @param group group to add.
    */
   public void addGroup(Group group);

   /**
    * Add a new role.
    * @param role role to add.
    */
   public void addRole(Role role);

   /**
    * Udpate a user.
    * @param name the name of the user.
    * @param user updated user.
    */
   public void setUser(String name, User user);

   /**
    * Udpate a group.
    * @param name the name of the group.
    * @param group updated group.
    */
   public void setGroup(String name, Group group);

   /**
    * Update a role.
    * @param name the name of the role.
    * @param role updated role.
    */
   public void setRole(String name, Role role);

   /**
    * Remove a user.
    * @param name the name of the user.
    */
   public void removeUser(String name);

   /**
    * Remove a group.
    * @param name the name of the group.
    */
   public void removeGroup(String name);

   /**
    * Remove specified role.
    * @param name the name of role to remove.
    */
   public void removeRole(String name);

   /**
    * Change user password.
    * @param user the name of the user.
    * @param password the new password.
    */
   public void changePassword(String user, String password) throws SRSecurityException;

   /**
    * Add a listener to listen on user/group changes.
    */
   public void addAuthenticationChangeListener(AuthenticationChangeListener listener);

   /**
    * Remove an authentication change listener.
    */
   public void removeAuthenticationChangeListener(AuthenticationChangeListener listener);
}
