package fendato.sree.security;

import fendato.uql.util.AbstractIdentity;

/**
 * User, a person known to a security provider, with the groups and roles
 * it belongs to.
 */
public class User extends AbstractIdentity {
   /**
    * Create a user.
    */
   public User() {
      this(null);
   }

   /**
    * Create a user.
    * @param name the user name.
    */
   public User(String name) {
      this(name, new String[0], new String[0], new String[0], null, null);
   }

   /**
    * Create a user.
    * @param name the user name.
    * @param emails the email addresses.
    * @param groups the groups the user belongs to.
    * @param roles the roles assigned to the user.
    * @param locale the locale of the user.
    * @param password the hashed password of the user.
    */
   public User(String name, String[] emails, String[] groups, String[] roles,
               String locale, String password)
   {
      super();
      this.name = name;
      this.emails = emails == null ? new String[0] : emails;
      this.groups = groups == null ? new String[0] : groups;
      this.roles = roles == null ? new String[0] : roles;
      this.locale = locale;
      this.password = password;
   }

   /**
    * Get the user name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the email addresses.
    */
   public String[] getEmails() {
      return emails;
   }

   /**
    * Get the groups the user belongs to.
    */
   @Override
   public String[] getGroups() {
      return groups;
   }

   /**
    * Get the roles assigned to the user.
    */
   @Override
   public String[] getRoles() {
      return roles;
   }

   /**
    * Get the locale of the user.
    */
   public String getLocale() {
      return locale;
   }

   /**
    * Get the hashed password.
    */
   public String getPassword() {
      return password;
   }

   /**
    * Check if the user has an administrator role.
    */
   public boolean isAdministrator() {
      for(int i = 0; roles != null && i < roles.length; i++) {
         if(Role.isAdmin(roles[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Get the type of the identity: 0 for a user.
    */
   public int getType() {
      return 0;
   }

   /**
    * Copy the user.
    */
   @Override
   public Object clone() {
      return new User(name, emails.clone(),
         groups.clone(), roles.clone(), locale,
         password);
   }

   public String toString() {
      return "User[" + name + "]";
   }

   protected String name;
   protected String[] emails = new String[0];
   protected String[] groups = new String[0];
   protected String[] roles = new String[0];
   protected String locale;
   protected String password;
}
