/*
 * Stores report permissions in a generic LDAP directory. createContext binds with a provider URL
 * that already ends in the configured root DN, so permissionsDirectory is kept relative to it.
 * createContext must run before initInstance or getPermissionsDirectory use that field.
 * initInstance creates the permissions organizational unit when it is missing. No schema is
 * installed here, and group permissions are reported as unsupported.
 */
package fendato.sree.security.ldap;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class GenericLdapAuthorizationProvider extends LdapAuthorizationProvider {
   /**
    * Create a new naming context for use in resolving the resource.
    */
   protected DirContext createContext() throws NamingException {
      rootDn = SreeEnv.getProperty("security.ldap.rootdn", "");
      permissionsDirectory = "ou=Report Permissions";

      // set up environment for creating initial context
      Hashtable env = new Hashtable();

      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

      String host = SreeEnv.getProperty("security.ldap.host", "localhost");
      String port = SreeEnv.getProperty("security.ldap.port", "389");
      env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port + '/' + rootDn);

      if(SreeEnv.getProperty("security.ldap.anonymous", "false").equals("true")) {
         env.put(Context.SECURITY_AUTHENTICATION, "none");
      }
      else {
         String passwd;
         // The administrator DN is used exactly as configured, with no root DN appended.
         String base = SreeEnv.getProperty("security.ldap.administrator", "cn=manager");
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

   /**
    * Initialize the LDAP server.
    */
   protected void initInstance(DirContext root_ctx) throws NamingException {
      // A NameNotFoundException means the folder is absent and leads to its creation; other lookup
      // failures propagate.
      try {
         if(root_ctx.lookup(permissionsDirectory) != null) {
            return;
         }
      }
      catch(NameNotFoundException ex) {
         // disregard exception
      }

      SreeLog.print("Creating permissions folder", SreeLog.INFO);

      Attributes attrs = new BasicAttributes(true);
      attrs.put("ou", "Report Permissions");
      attrs.put("objectClass", "organizationalUnit");
      attrs.put("description", "Container for all report permission entries");
      // Resolved relative to the root DN in the URL, so the entry lands at "ou=Report Permissions"
      // under that root.
      root_ctx.createSubcontext(permissionsDirectory, attrs);
   }

   /**
    * Get the permissions directory dn.
    */
   protected String getPermissionsDirectory() {
      return permissionsDirectory;
   }

   /**
    * Check if this authorization provider supports group permissions.
    */
   public boolean supportGroupPermission() {
      // The result is fixed at false whatever the settings.
      return false;
   }

   private String rootDn = null; // Root directory
   private String permissionsDirectory = null; // Directory to store restricted resources
}
