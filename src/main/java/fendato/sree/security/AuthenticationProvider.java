package fendato.sree.security;

import fendato.uql.util.Identity;

/**
 * AuthenticationProvider providers an uniform API to manage users, groups
 * and roles from a concreate user repository, such as a LDAP directory, a
 * database or a simple file.
 *
 */
public interface AuthenticationProvider {
   /**
    * Get individual type.
    */
   static String INDIVIDUAL = "Individual";

   /**
    * Get user information.
    * @param name the name of the user.
    * @return the user object.
    */
   public User getUser(String name);

   /**
    * Get user list to authenticate locally. Return null if authenticate user
    * remotely.
    */
   public String[] getUsers();

   /**
    * Get list of users in group.
    * @param group group name.
    * @return list of users.
    */
   public String[] getUsers(String group);

   /**
    * Get the emails of a user.
    * @param username username.
    * @return list of emails.
    */
   public String[] getEmails(String username);

   /**
    * Get the individual users only.
    * @return list of users.
    */
   public String[] getIndividualUsers();

   /**
    * Get list of roles.
    * @return list of roles.
    */
   public String[] getRoles();

   /**
    * Get the roles of a particular user.
    */
   public String[] getRoles(String user);

   /**
    * Get role.
    * @param role role name.
    * @return the role object.
    */
   public Role getRole(String role);

   /**
    * Get group.
    * @param group group name.
    * @return the group object.
    */
   public Group getGroup(String group);

   /**
    * Get list of groups.
    * @return list of groups.
    */
   public String[] getGroups();

   /**
    * Authenticate a user.
    * @param name the name of the user.
    * @param credential the credential to authenticate.
    * @return <tt>true</tt> is authenticated, <tt>false</tt> otherwise.
    */
   public boolean authenticate(String name, Object credential);

   /**
    * Find an identity. The identity can be either user or group.
    * @return the identity object or <tt>null</tt> if not found.
    */
   public Identity findIdentity(Identity identity);

   /**
    * Clean up resources.
    */
   public void tearDown();
}
