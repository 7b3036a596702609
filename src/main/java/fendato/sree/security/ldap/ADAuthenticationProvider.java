/*
 * Connects to Active Directory and supplies the fixed filters and attributes that the LDAP
 * provider searches with. The provider URL names no root, so the context sits at the server root.
 * For that reason createContext records the root DN, and each base getter turns its relative
 * property value into a full DN through full(). The roles filter matches the member attribute of
 * group entries against the member's full DN.
 */
package fendato.sree.security.ldap;

import fendato.sree.SreeEnv;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Authentication provider for Active Directory. Users are the user
 * entries under cn=Users of the root DN, named by sAMAccountName; roles
 * are the group entries, with their members in the member attribute;
 * groups are the organizational units under the root DN.
 */
public class ADAuthenticationProvider extends LdapAuthenticationProvider {
   /**
    * Create the directory context, bound as the administrator.
    */
   protected DirContext createContext() throws NamingException {
      // The root DN is kept in the field for full(), because the provider URL below carries no
      // root and every search base must be a full DN.
      rootDn = SreeEnv.getProperty("security.ldap.rootdn", "");
      Hashtable env = new Hashtable();

      env.put(Context.INITIAL_CONTEXT_FACTORY,
              "com.sun.jndi.ldap.LdapCtxFactory");

      String host = SreeEnv.getProperty("security.ldap.host", "localhost");
      String port = SreeEnv.getProperty("security.ldap.port", "389");
      env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);

      // Only the exact text true selects an anonymous bind; any other value, or no value, binds as
      // the administrator.
      if(SreeEnv.getProperty("security.ldap.anonymous", "false").equals("true"))
      {
         env.put(Context.SECURITY_AUTHENTICATION, "none");
      }
      else {
         String base = SreeEnv.getProperty("security.ldap.administrator",
                                           "cn=Administrator,cn=Users");
         String passwd = SreeEnv.getPassword("security.ldap.password");

         env.put(Context.SECURITY_AUTHENTICATION, "simple");
         // The administrator name is relative to the root DN: with the default and a root of
         // dc=example,dc=com the bind name is cn=Administrator,cn=Users,dc=example,dc=com.
         env.put(Context.SECURITY_PRINCIPAL, base + ',' + rootDn);
         // A missing password binds with an empty credential rather than failing here.
         env.put(Context.SECURITY_CREDENTIALS, passwd == null ? "" : passwd);
      }

      return new InitialDirContext(env);
   }

   protected void initInstance(DirContext context) throws NamingException {
   }

   public void clear() {
   }

   protected String getUserBase() {
      return full(SreeEnv.getProperty("security.ldap.userbase", "cn=Users"));
   }

   protected String getUserSearch() {
      return USER_SEARCH;
   }

   protected String getUserAttribute() {
      return USER_ATTRIBUTE;
   }

   protected String getRoleBase() {
      return full(SreeEnv.getProperty("security.ldap.rolebase", "cn=Users"));
   }

   protected String getRoleSearch() {
      return ROLE_SEARCH;
   }

   protected String getRoleAttribute() {
      return ROLE_ATTRIBUTE;
   }

   /**
    * Users and roles share one filter, so the mode is ignored.
    */
   protected String getRolesSearch(int mode) {
      return ROLES_SEARCH;
   }

   protected String getGroupBase() {
      // With the default empty value, full() returns the root DN itself, so organizational units
      // are searched across the whole domain.
      return full(SreeEnv.getProperty("security.ldap.groupbase", ""));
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

   /**
    * Get the full name of a name relative to the root DN.
    */
   private String full(String name) {
      // Reads the root DN lazily in case a base is asked for before createContext has run.
      if(rootDn == null) {
         rootDn = SreeEnv.getProperty("security.ldap.rootdn", "");
      }

      // An empty name gives the root DN, an empty root gives the name, and otherwise they are
      // joined: cn=Users with dc=example,dc=com gives cn=Users,dc=example,dc=com.
      return name.length() == 0 ? rootDn :
         rootDn.length() == 0 ? name : name + ',' + rootDn;
   }

   private String rootDn = null;
   /**
    * Entries with the computer object class are excluded, so computer accounts that also carry the
    * user class are not listed as users.
    */
   private static final String USER_SEARCH =
      "(&(objectclass=user)(!(objectclass=computer)))";
   private static final String USER_ATTRIBUTE = "sAMAccountName";
   private static final String MAIL_ATTRIBUTE = "mail";
   private static final String ROLE_SEARCH = "(objectclass=group)";
   private static final String ROLE_ATTRIBUTE = "cn";
   /**
    * The {1} placeholder is replaced with the member's full DN, which group entries list in their
    * member attribute.
    */
   private static final String ROLES_SEARCH = "(&(objectclass=group)(member={1}))";
   private static final String GROUP_SEARCH = "(objectclass=organizationalUnit)";
   private static final String GROUP_ATTRIBUTE = "ou";
}
