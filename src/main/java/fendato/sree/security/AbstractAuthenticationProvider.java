package fendato.sree.security;

import fendato.uql.util.Identity;

import java.util.ArrayList;

/**
 * AbstractAuthenticationProvider gives the parts of an authentication
 * provider that follow from its other methods.
 */
public abstract class AbstractAuthenticationProvider
   implements AuthenticationProvider
{
   /**
    * Get the users of a group.
    */
   public String[] getUsers(String group) {
      String[] users = getUsers();
      ArrayList list = new ArrayList();

      for(int i = 0; users != null && i < users.length; i++) {
         User user = getUser(users[i]);
         String[] groups = user == null ? null : user.getGroups();

         for(int j = 0; groups != null && j < groups.length; j++) {
            if(groups[j].equals(group)) {
               list.add(users[i]);
               break;
            }
         }
      }

      return (String[]) list.toArray(new String[list.size()]);
   }

   /**
    * Get the email addresses of a user.
    */
   public String[] getEmails(String name) {
      User user = getUser(name);
      return user == null || user.getEmails() == null ?
         new String[0] : user.getEmails();
   }

   /**
    * Get the users that belong to no group.
    */
   public String[] getIndividualUsers() {
      String[] users = getUsers();
      ArrayList list = new ArrayList();

      for(int i = 0; users != null && i < users.length; i++) {
         User user = getUser(users[i]);

         if(user != null &&
            (user.getGroups() == null || user.getGroups().length == 0))
         {
            list.add(users[i]);
         }
      }

      return (String[]) list.toArray(new String[list.size()]);
   }

   /**
    * Get the roles of a user.
    */
   public String[] getRoles(String name) {
      User user = getUser(name);
      return user == null ? new String[0] : user.getRoles();
   }

   /**
    * Get a role by name, or null if it doesn't exist.
    */
   public Role getRole(String name) {
      String[] roles = getRoles();

      for(int i = 0; roles != null && i < roles.length; i++) {
         if(roles[i].equals(name)) {
            return new Role(name);
         }
      }

      return null;
   }

   /**
    * Get a group by name, or null if it doesn't exist.
    */
   public Group getGroup(String name) {
      String[] groups = getGroups();

      for(int i = 0; groups != null && i < groups.length; i++) {
         if(groups[i].equals(name)) {
            return new Group(name);
         }
      }

      return null;
   }

   /**
    * Get the names of all groups; none by default.
    */
   public String[] getGroups() {
      return new String[0];
   }

   /**
    * Find the identity stored under the name and type of an identity.
    * @param identity the identity to find: a user (0), group (1) or
    * role (2).
    * @return the stored identity, or null if not found.
    */
   public Identity findIdentity(Identity identity) {
      if(identity == null) {
         return null;
      }

      switch(identity.getType()) {
      case 0:
         return getUser(identity.getName());
      case 1:
         return getGroup(identity.getName());
      case 2:
         return getRole(identity.getName());
      default:
         return null;
      }
   }

   /**
    * Release the resources of this provider.
    */
   public void tearDown() {
   }
}
