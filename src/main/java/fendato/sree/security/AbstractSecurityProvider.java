package fendato.sree.security;

import fendato.uql.util.Identity;

/**
 * AbstractSecurityProvider forms a security provider from an
 * authentication provider and an authorization provider, passing each
 * call to the one that serves it.
 */
public abstract class AbstractSecurityProvider implements SecurityProvider {
   /**
    * Create a security provider.
    * @param authentication the authentication provider.
    * @param authorization the authorization provider.
    */
   protected AbstractSecurityProvider(AuthenticationProvider authentication,
                                      AuthorizationProvider authorization)
   {
      this.authentication = authentication;
      this.authorization = authorization;

      if(authentication instanceof EditableAuthenticationProvider) {
         ((EditableAuthenticationProvider) authentication).
            addAuthenticationChangeListener(this);
      }
   }

   /**
    * Get the authentication provider.
    */
   public AuthenticationProvider getAuthenticationProvider() {
      return authentication;
   }

   /**
    * Get the authorization provider.
    */
   public AuthorizationProvider getAuthorizationProvider() {
      return authorization;
   }

   /**
    * Get a user by name.
    */
   public User getUser(String name) {
      return authentication.getUser(name);
   }

   /**
    * Get the names of all users.
    */
   public String[] getUsers() {
      return authentication.getUsers();
   }

   /**
    * Get the names of the users of a group.
    */
   public String[] getUsers(String group) {
      return authentication.getUsers(group);
   }

   /**
    * Get the email addresses of a user.
    */
   public String[] getEmails(String user) {
      return authentication.getEmails(user);
   }

   /**
    * Get the users that belong to no group.
    */
   public String[] getIndividualUsers() {
      return authentication.getIndividualUsers();
   }

   /**
    * Get the names of all roles.
    */
   public String[] getRoles() {
      return authentication.getRoles();
   }

   /**
    * Get the roles of a user.
    */
   public String[] getRoles(String user) {
      return authentication.getRoles(user);
   }

   /**
    * Get a role by name.
    */
   public Role getRole(String role) {
      return authentication.getRole(role);
   }

   /**
    * Get a group by name.
    */
   public Group getGroup(String group) {
      return authentication.getGroup(group);
   }

   /**
    * Get the names of all groups.
    */
   public String[] getGroups() {
      return authentication.getGroups();
   }

   /**
    * Check the credential of a user.
    */
   public boolean authenticate(String name, Object credential) {
      return authentication.authenticate(name, credential);
   }

   /**
    * Find the identity stored under the name and type of an identity.
    */
   public Identity findIdentity(Identity identity) {
      return authentication.findIdentity(identity);
   }

   /**
    * Set the permission of a resource.
    */
   public void setPermission(String path, Permission permission) {
      authorization.setPermission(path, permission);
   }

   /**
    * Remove the permission of a resource.
    */
   public void removePermission(String path) {
      authorization.removePermission(path);
   }

   /**
    * Get the permission of a resource.
    */
   public Permission getPermission(String path) {
      return authorization.getPermission(path);
   }

   /**
    * Check if group permissions are supported.
    */
   public boolean supportGroupPermission() {
      return authorization.supportGroupPermission();
   }

   /**
    * Pass a change of users, groups or roles on to the authorization
    * provider.
    */
   public void authenticationChanged(AuthenticationChangeEvent event) {
      authorization.authenticationChanged(event);
   }

   /**
    * Release both providers.
    */
   public void tearDown() {
      authentication.tearDown();
      authorization.tearDown();
   }

   private AuthenticationProvider authentication;
   private AuthorizationProvider authorization;
}
