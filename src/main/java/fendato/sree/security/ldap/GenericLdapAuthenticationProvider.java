/*
 * Connects to a configurable LDAP server and returns each directory setting from a security.ldap
 * property, falling back to a default. The root DN is part of the provider URL, so the context is
 * rooted there and every base is relative to it. The administrator bind name, by contrast, is used
 * whole.
 */
package fendato.sree.security.ldap;

import fendato.sree.SreeEnv;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Authentication provider for a generic LDAP server. The layout of the
 * directory is read from the security.ldap.* properties; the defaults fit
 * a server with people under ou=People and groupOfUniqueNames roles under
 * ou=Groups.
 */
public class GenericLdapAuthenticationProvider
   extends LdapAuthenticationProvider
{
   /**
    * Create the directory context on the configured server and root DN.
    */
   protected DirContext createContext() throws NamingException {
      String rootDn = SreeEnv.getProperty("security.ldap.rootdn", "");
      Hashtable env = new Hashtable();

      env.put(Context.INITIAL_CONTEXT_FACTORY,
              "com.sun.jndi.ldap.LdapCtxFactory");

      String host = SreeEnv.getProperty("security.ldap.host", "localhost");
      String port = SreeEnv.getProperty("security.ldap.port", "389");
      // Appending the root DN roots the context at it, which is why the bases below are relative;
      // an empty root DN leaves the URL ending in a slash, at the server root.
      env.put(Context.PROVIDER_URL,
              "ldap://" + host + ":" + port + '/' + rootDn);

      // Only the exact text true selects an anonymous bind.
      if(SreeEnv.getProperty("security.ldap.anonymous", "false").equals("true"))
      {
         env.put(Context.SECURITY_AUTHENTICATION, "none");
      }
      else {
         String base = SreeEnv.getProperty("security.ldap.administrator",
                                           "cn=manager");
         String passwd = SreeEnv.getPassword("security.ldap.password");

         env.put(Context.SECURITY_AUTHENTICATION, "simple");
         // The root DN is not appended here, so security.ldap.administrator must hold the full
         // bind DN.
         env.put(Context.SECURITY_PRINCIPAL, base);
         // A missing password binds with an empty credential.
         env.put(Context.SECURITY_CREDENTIALS, passwd == null ? "" : passwd);
      }

      return new InitialDirContext(env);
   }

   protected void initInstance(DirContext context) throws NamingException {
   }

   public void clear() {
   }

   protected String getUserBase() {
      return SreeEnv.getProperty("security.ldap.userbase", "ou=People");
   }

   protected String getUserSearch() {
      return SreeEnv.getProperty("security.ldap.usersearch",
                                 "(objectclass=person)");
   }

   protected String getUserAttribute() {
      return SreeEnv.getProperty("security.ldap.userattr", "uid");
   }

   protected String getRoleBase() {
      return SreeEnv.getProperty("security.ldap.rolebase", "ou=Groups");
   }

   protected String getRoleSearch() {
      return SreeEnv.getProperty("security.ldap.rolesearch",
                                 "(objectclass=groupofuniquenames)");
   }

   protected String getRoleAttribute() {
      return SreeEnv.getProperty("security.ldap.roleattr", "cn");
   }

   protected String getRolesSearch(int mode) {
      // Mode 0 reads the user-roles property and any other mode reads the role-roles property;
      // both default to matching uniquemember against the member's full DN, the {1} placeholder.
      return SreeEnv.getProperty(mode == 0 ? "security.ldap.userrolesearch" :
                                 "security.ldap.rolerolesearch",
         "(&(objectclass=groupofuniquenames)(uniquemember={1}))");
   }

   protected String getGroupBase() {
      // Defaults to the same base as users, so ou entries among the people serve as groups, and a
      // user's group is the nearest ou above its entry.
      return SreeEnv.getProperty("security.ldap.groupbase", "ou=People");
   }

   protected String getGroupSearch() {
      return SreeEnv.getProperty("security.ldap.groupsearch",
                                 "(objectclass=organizationalunit)");
   }

   protected String getGroupAttribute() {
      return SreeEnv.getProperty("security.ldap.groupattr", "ou");
   }

   protected String getMailAttribute() {
      return SreeEnv.getProperty("security.ldap.mailattr", "mail");
   }
}
