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
 * This service provider implementation implements security through
 * LDAP for the iPlanet server.
 *
 * The following LDAP configuration properties are supported:
 *
 * security.ldap.administrator = LDAP administrative user
 * security.ldap.anonymous = true
 * security.ldap.groupbase = ou=People
 * security.ldap.host = localhost
 * security.ldap.password = password
 * security.ldap.port = 389
 * security.ldap.rolebase = ou=Groups
 * security.ldap.rootdn = dc=ou
 * security.ldap.userbase = ou=People
 */
public class IPlanetSecurityProvider extends LdapSecurityProvider {
   /**
    * Create an security provider for iPlanet LDAP.
    */
   public IPlanetSecurityProvider() {
      super(new IPlanetAuthenticationProvider(),
            new IPlanetAuthorizationProvider());
   }

   /**
    * Utility method: create the initial naming context.
    */
   protected DirContext createContext() throws NamingException {
      rootDn = SreeEnv.getProperty("security.ldap.rootdn", "");

      // Each base is replaced only when its property is set; otherwise the field defaults below
      // stay.
      if(SreeEnv.getProperty("security.ldap.userbase") != null) {
         userBase = SreeEnv.getProperty("security.ldap.userbase");
      }

      if(SreeEnv.getProperty("security.ldap.groupbase") != null) {
         groupBase = SreeEnv.getProperty("security.ldap.groupbase");
      }

      if(SreeEnv.getProperty("security.ldap.rolebase") != null) {
         roleBase = SreeEnv.getProperty("security.ldap.rolebase");
      }

      Hashtable env = new Hashtable();

      env.put(Context.INITIAL_CONTEXT_FACTORY,
         "com.sun.jndi.ldap.LdapCtxFactory");

      // If not specified, try connecting to the local machine
      String host = SreeEnv.getProperty("security.ldap.host", "localhost");

      // If not specified, try connecting to default ldap port
      String port = SreeEnv.getProperty("security.ldap.port", "389");

      env.put(Context.PROVIDER_URL,
         "ldap://" + host + ':' + port + '/' + rootDn);

      // Any value other than "true" binds with the administrator credentials.
      if(SreeEnv.getProperty("security.ldap.anonymous", "false").equals("true")) {
         env.put(Context.SECURITY_AUTHENTICATION, "none");
      }
      else {
         String admin = SreeEnv.getProperty(
            "security.ldap.administrator", "cn=Directory Manager");

         String pwd = SreeEnv.getPassword("security.ldap.password");

         // Hashtable rejects null values, so a missing password is sent as an empty one.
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
   protected void initInstance(DirContext ctx) throws NamingException {
      // Conversion runs only when the permissions folder is absent, and a non-null lookup means it
      // already exists.
      try {
         Object dir = ctx.lookup(
            PERMISSIONS_DIRECTORY);

         if(dir != null) {
            return;
         }
      }
      catch(NameNotFoundException ex) {
      }

      SreeLog.print("Creating permissions folder", SreeLog.INFO);

      Attributes attributes = new BasicAttributes(true);
      attributes.put("ou", "Report Permissions");
      attributes.put("objectClass", "organizationalUnit");
      attributes.put("description",
         "Container for all report permission entries");

      ctx.createSubcontext(PERMISSIONS_DIRECTORY, attributes);

      SreeLog.print("Converting old permissions", SreeLog.INFO);
      SearchControls constraints = new SearchControls();
      // Only direct children of the root are searched, so converted entries inside the permissions
      // folder are not found again.
      constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);

      String[] attrs = { "readusers", "readgroups", "writeusers",
         "writegroups", "deleteusers", "deletegroups", "objectclass", "cn" };
      constraints.setReturningAttributes(attrs);

      NamingEnumeration results = ctx.search(
         "", "(objectclass=inetsoftreplet)", constraints);

      while(results.hasMore()) {
         SearchResult entry = (SearchResult) results.next();

         String cn = (String)
            entry.getAttributes().get("cn").get();

         // The cn mapping comes from the authorization provider, so both providers convert old
         // entries to the same names. The constructor supplies an IPlanetAuthorizationProvider,
         // which is an LdapAuthorizationProvider, so the cast holds.
         String newCn = ((LdapAuthorizationProvider) getAuthorizationProvider()).
            getResourceCn(cn);

         // The entry is copied with the new cn, and the original is left where it was.
         entry.getAttributes().get("cn").clear();
         entry.getAttributes().put("cn", newCn);

         ctx.createSubcontext(
            "cn=" + newCn + ',' + PERMISSIONS_DIRECTORY,
            entry.getAttributes());
      }
   }

   /**
    * Clear the cache of this provider.
    */
   public void clear() {
   }

   /**
    * Get the user base for iPlanet LDAP.
    */
   protected String getUserBase() {
      return userBase;
   }

   /**
    * Get the user search for iPlanet LDAP.
    */
   protected String getUserSearch() {
      return USER_SEARCH;
   }

   /**
    * Get the user attribute for iPlanet LDAP.
    */
   protected String getUserAttribute() {
      return USER_ATTRIBUTE;
   }

   /**
    * Get the role base for iPlanet LDAP.
    */
   protected String getRoleBase() {
      return roleBase;
   }

   /**
    * Get the role search for iPlanet LDAP.
    */
   protected String getRoleSearch() {
      return ROLE_SEARCH;
   }

   /**
    * Get the role attribute for iPlanet LDAP.
    */
   protected String getRoleAttribute() {
      return ROLE_ATTRIBUTE;
   }

   /**
    * Get the user roles search for iPlanet LDAP.
    */
   protected String getUserRolesSearch() {
      return USER_ROLES_SEARCH;
   }

   /**
    * Get the group base for iPlanet LDAP.
    */
   protected String getGroupBase() {
      return groupBase;
   }

   /**
    * Get the group search for iPlanet LDAP.
    */
   protected String getGroupSearch() {
      return GROUP_SEARCH;
   }

   /**
    * Get the group attribute for iPlanet LDAP.
    */
   protected String getGroupAttribute() {
      return GROUP_ATTRIBUTE;
   }

   /**
    * Get the permission directory node for the iPlanet server.
    */
   protected String getPermissionsDirectory() {
      return PERMISSIONS_DIRECTORY;
   }

   /**
    * Get the mail attribute name.
    * @return the attribute name.
    */
   protected String getMailAttribute() {
      return MAIL_ATTRIBUTE;
   }

   private String rootDn = null;
   private String userBase = "ou=People";
   private String roleBase = "ou=Groups";
   /**
    * Groups default to the same base as users, so by default they are organizational units under
    * ou=People.
    */
   private String groupBase = "ou=People";

   // searches to find user, roles and groups (and their attributes)
   private static final String USER_SEARCH = "(objectclass=person)";
   private static final String USER_ATTRIBUTE = "uid";
   private static final String MAIL_ATTRIBUTE = "mail";
   /**
    * Roles are groupofuniquenames entries named by cn, while groups are organizational units named
    * by ou.
    */
   private static final String ROLE_SEARCH = "(objectclass=groupofuniquenames)";
   private static final String ROLE_ATTRIBUTE = "cn";
   /**
    * {0} stands for the user's uid. The trailing ",*" is a substring match, so any uniquemember DN
    * that starts with "uid=<name>," matches, whatever its base.
    */
   private static final String USER_ROLES_SEARCH =
      "(&(objectclass=groupofuniquenames)(uniquemember=uid={0},*))";
   private static final String GROUP_SEARCH = "(objectclass=organizationalunit)";
   private static final String GROUP_ATTRIBUTE = "ou";

   // container for all permission replets
   private static final String PERMISSIONS_DIRECTORY = "ou=Report Permissions";
}
