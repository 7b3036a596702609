/*
 * Authenticates against a directory that holds person entries and groupofuniquenames entries,
 * supplying search bases, filters and attribute names through its getters. createContext binds
 * under the configured root DN and lets optional settings replace the default user, group and role
 * bases, which the getters then return. Groups are organizational units found under the people
 * base. Roles are groupofuniquenames entries whose uniquemember values list their members.
 */
package fendato.sree.security.ldap;

import fendato.sree.SreeEnv;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class IPlanetAuthenticationProvider extends LdapAuthenticationProvider {
   public IPlanetAuthenticationProvider() {
      // initialize groups
      getGroups();
   }

   protected DirContext createContext() throws NamingException {
      rootDn = SreeEnv.getProperty("security.ldap.rootdn", "");

      // Each base setting replaces its field default only when it is present; for example, with no
      // userbase setting the base stays "ou=People".
      if(SreeEnv.getProperty("security.ldap.userbase") != null) {
         userBase = SreeEnv.getProperty("security.ldap.userbase");
      }

      if(SreeEnv.getProperty("security.ldap.groupbase") != null) {
         groupBase = SreeEnv.getProperty("security.ldap.groupbase");
      }

      if(SreeEnv.getProperty("security.ldap.rolebase") != null) {
         roleBase = SreeEnv.getProperty("security.ldap.rolebase");
      }

      // set up environment for creating initial context
      Hashtable env = new Hashtable();

      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

      String host = SreeEnv.getProperty("security.ldap.host", "localhost");
      String port = SreeEnv.getProperty("security.ldap.port", "389");
      // The bases stay relative because this URL ends in the root DN.
      env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port + '/' + rootDn);

      if(SreeEnv.getProperty("security.ldap.anonymous", "false").equals("true")) {
         env.put(Context.SECURITY_AUTHENTICATION, "none");
      }
      else {
         String passwd;
         // The administrator DN is used as configured, with no root DN appended.
         String base = SreeEnv.getProperty("security.ldap.administrator",
                                           "cn=Directory Manager");
         passwd = SreeEnv.getPassword("security.ldap.password");

         if(passwd == null) {
            passwd = "";
         }

         env.put(Context.SECURITY_AUTHENTICATION, "simple");
         env.put(Context.SECURITY_PRINCIPAL, base);
         env.put(Context.SECURITY_CREDENTIALS, passwd);
      }

      return new InitialDirContext(env);
   }

   protected void initInstance(DirContext root_ctx) throws NamingException {
   }

   public void clear() {
   }

   protected String getUserBase() {
      return userBase;
   }

   protected String getUserSearch() {
      return USER_SEARCH;
   }

   protected String getUserAttribute() {
      return USER_ATTRIBUTE;
   }

   protected String getRoleBase() {
      return roleBase;
   }

   protected String getRoleSearch() {
      return ROLE_SEARCH;
   }

   protected String getRoleAttribute() {
      return ROLE_ATTRIBUTE;
   }

   protected String getRolesSearch(int mode) {
      // Mode 0 gives the filter for the roles a user belongs to, and mode 2 the filter for the
      // roles a role belongs to. Any other mode, 1 included, gets null.
      switch(mode) {
      case 0:
         return USER_ROLES_SEARCH;
      case 2:
         return ROLE_ROLES_SEARCH;
      }

      return null;
   }

   protected String getGroupBase() {
      return groupBase;
   }

   protected String getGroupSearch() {
      return GROUP_SEARCH;
   }

   protected String getGroupAttribute() {
      return GROUP_ATTRIBUTE;
   }

   protected String getMailAttribute() {
      return MAIL_ATTRIBUTE;
   }

   private String rootDn = null;
   private String userBase = "ou=People";
   private String roleBase = "ou=Groups";
   /**
    * Groups default to the same base as users, because group entries here are organizational units
    * under the people branch.
    */
   private String groupBase = "ou=People";

   private static final String USER_SEARCH = "(objectclass=person)";
   private static final String USER_ATTRIBUTE = "uid";
   private static final String MAIL_ATTRIBUTE = "mail";
   private static final String ROLE_SEARCH = "(objectclass=groupofuniquenames)";
   private static final String ROLE_ATTRIBUTE = "cn";
   /**
    * Matches groupofuniquenames entries with a uniquemember that starts with uid={0}, followed by
    * any suffix. For example, once {0} is user1 it matches uid=user1,ou=People,dc=example,dc=com.
    */
   private static final String USER_ROLES_SEARCH =
      "(&(objectclass=groupofuniquenames)(uniquemember=uid={0},*))";
   /**
    * Applies the same match on cn={0}, to find roles that list another role as a member.
    */
   private static final String ROLE_ROLES_SEARCH =
      "(&(objectclass=groupofuniquenames)(uniquemember=cn={0},*))";
   private static final String GROUP_SEARCH = "(objectclass=organizationalunit)";
   private static final String GROUP_ATTRIBUTE = "ou";
}
