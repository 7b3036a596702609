/*
 * Opens a JNDI connection to an LDAP directory and prepares a container for report permissions
 * there. createContext builds the connection from SreeEnv properties, binding anonymously or with
 * an administrator name and password. initInstance returns at once when "ou=Report Permissions"
 * already exists below the context. Otherwise it creates that organizational unit and copies each
 * inetsoftreplet entry into it under a cn produced by getResourceCn. The provider reports that
 * group permissions are not supported.
 */
package fendato.sree.security.ldap;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class implements LDAP authorization for the iPlanet server.
 */
public class IPlanetAuthorizationProvider extends LdapAuthorizationProvider {
   /**
    * Create the initial naming context.
    */
   @Override
   protected DirContext createContext() throws NamingException {
      rootDn = SreeEnv.getProperty("security.ldap.rootdn", "");
      Hashtable env = new Hashtable();

      env.put(Context.INITIAL_CONTEXT_FACTORY,
         "com.sun.jndi.ldap.LdapCtxFactory");

      // If not specified, try connecting to the local machine
      String host = SreeEnv.getProperty("security.ldap.host", "localhost");

      // If not specified, try connecting to default ldap port
      String port = SreeEnv.getProperty("security.ldap.port", "389");

      env.put(Context.PROVIDER_URL,
         "ldap://" + host + ':' + port + '/' + rootDn);

      // Only the exact lowercase string "true" selects an anonymous bind; "TRUE" or "yes" fall
      // through to a simple bind.
      if(SreeEnv.getProperty("security.ldap.anonymous", "false").equals("true")) {
         env.put(Context.SECURITY_AUTHENTICATION, "none");
      }
      else {
         String admin = SreeEnv.getProperty(
            "security.ldap.administrator", "cn=Directory Manager");

         String pwd = SreeEnv.getPassword("security.ldap.password");

         // Hashtable rejects null values, so a missing password becomes an empty credential
         // instead of a NullPointerException at the put below.
         if(pwd == null) {
            pwd = "";
         }

         env.put(Context.SECURITY_AUTHENTICATION, "simple");
         env.put(Context.SECURITY_PRINCIPAL, admin);
         env.put(Context.SECURITY_CREDENTIALS, pwd);
      }

      return new InitialDirContext(env);
   }

  /**
    * Init a provider instance.
    * @param ctx the directory context.
    */
   @Override
   protected void initInstance(DirContext ctx) throws NamingException {
      // A found container ends the method, so the conversion below runs only when the container is
      // created; NameNotFoundException is swallowed to mean absent.
      try {
         Object dir = ctx.lookup(PERMISSIONS_DIRECTORY);

         if(dir != null) {
            return;
         }
      }
      catch(NameNotFoundException ex) {
      }

      SreeLog.print("Creating permissions folder", SreeLog.INFO);
      // The true argument makes attribute ids case-insensitive.
      Attributes attributes = new BasicAttributes(true);
      attributes.put("ou", "Report Permissions");
      attributes.put("objectClass", "organizationalUnit");
      attributes.put("description",
         "Container for all report permission entries");

      ctx.createSubcontext(PERMISSIONS_DIRECTORY, attributes);

      SreeLog.print("Converting old permissions", SreeLog.INFO);
      SearchControls constraints = new SearchControls();
      // With base "", only direct children of the context root are matched, not deeper entries.
      constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);

      String[] attrs = { "readusers", "readgroups", "writeusers",
         "writegroups", "deleteusers", "deletegroups", "objectclass", "cn" };
      constraints.setReturningAttributes(attrs);

      NamingEnumeration results = ctx.search(
         "", "(objectclass=inetsoftreplet)", constraints);

      try {
         while(results.hasMore()) {
            SearchResult entry = (SearchResult) results.next();

            // Each matched entry must carry a cn attribute.
            String cn = (String)
               entry.getAttributes().get("cn").get();

            String newCn = getResourceCn(cn);

            // The search result's attributes are reused as the new entry's, with cn swapped so it
            // matches the new name.
            entry.getAttributes().get("cn").clear();
            entry.getAttributes().put("cn", newCn);

            ctx.createSubcontext("cn=" + newCn + ',' + PERMISSIONS_DIRECTORY,
               entry.getAttributes());
         }
      }
      finally {
         // Closing in finally releases the enumeration even when createSubcontext throws, for
         // instance on a name that already exists.
         results.close();
      }
   }

   /**
    * Clear the cache of this provider.
    */
   @Override
   public void clear() {
   }

   /**
    * Get the permission directory node for the iPlanet server.
    */
   @Override
   protected String getPermissionsDirectory() {
      return PERMISSIONS_DIRECTORY;
   }

   @Override
   public boolean supportGroupPermission() {
      return false;
   }

   private String rootDn = null;

   // container for all permission replets
   private static final String PERMISSIONS_DIRECTORY = "ou=Report Permissions";
}
