package fendato.sree.security;

import fendato.sree.ClientInfo;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.uql.XPrincipal;
import fendato.uql.util.Identity;
import fendato.uql.util.IdentityNode;
import fendato.util.DataSpace;
import fendato.util.KeyRing;

import java.io.InputStream;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * SecurityEngine is the entry to the security of the report server. It
 * loads the security provider named in the security.provider property and
 * uses it to log users in and check their permissions. Without a provider
 * named the security is off: every login succeeds and every permission is
 * given. If the named provider fails to load, logins and permissions are
 * denied.
 * Each home (KeyRing key) has an engine of its own, with its provider.
 */
public class SecurityEngine {
   /**
    * Get the security engine of the home of the current thread (its
    * KeyRing key), creating it on first use.
    */
   public static synchronized SecurityEngine getSecurity() {
      SecurityEngine security = (SecurityEngine) engines.get(KeyRing.getKey());

      if(security == null) {
         security = new SecurityEngine();
         engines.put(KeyRing.getKey(), security);
      }

      return security;
   }

   /**
    * Drop the security engines and release their providers, so that the next
    * getSecurity() loads the provider again from the properties.
    */
   public static synchronized void clear() {
      for(Enumeration e = engines.elements(); e.hasMoreElements();) {
         SecurityEngine security = (SecurityEngine) e.nextElement();

         if(security.provider != null) {
            security.provider.tearDown();
         }
      }

      engines.clear();
   }

   /**
    * Check the user name and credential of an administrator. With a
    * security provider, the user must log in and have an administrator
    * role. Without one, the name and password are checked against the
    * admin_userid and (hashed) admin_passwd of the admin file, by default
    * admin and admin.
    * @param name the user name.
    * @param ticket a DefaultTicket or its string form "name:password".
    */
   public static boolean authenticateAdmin(String name, Object ticket) {
      if(name == null || ticket == null) {
         return false;
      }

      DefaultTicket tk = ticket instanceof DefaultTicket ?
         (DefaultTicket) ticket : DefaultTicket.parse(ticket.toString());
      SecurityProvider provider = getSecurity().getSecurityProvider();

      if(provider != null) {
         if(!provider.authenticate(name, tk)) {
            return false;
         }

         String[] roles = provider.getRoles(name);

         for(int i = 0; roles != null && i < roles.length; i++) {
            if(isAdministrator(roles[i])) {
               return true;
            }
         }

         User user = provider.getUser(name);
         String[] groups = user == null ? null : user.getGroups();

         for(int i = 0; groups != null && i < groups.length; i++) {
            if(isAdministratorGroup(groups[i])) {
               return true;
            }
         }

         return false;
      }

      String id = "admin";
      String hash = SUtil.hash("admin");
      Properties prop = getAdminProperties();

      if(prop != null) {
         id = prop.getProperty("admin_userid", id);
         hash = prop.getProperty("admin_passwd", hash);
      }

      String pwd = tk.getPassword();
      return name.equals(id) && name.equals(tk.getName()) && pwd != null &&
         hash.equals(SUtil.hash(pwd));
   }

   /**
    * Check if a role is an administrator role, or inherits one.
    */
   public static boolean isAdministrator(String role) {
      return isAdministrator(role, new HashSet());
   }

   /**
    * Check if a group has an administrator role, itself or through the
    * groups it belongs to.
    */
   public static boolean isAdministratorGroup(String group) {
      return isAdministratorGroup(group, new HashSet());
   }

   private static boolean isAdministrator(String role, Set visited) {
      if(role == null || !visited.add(role)) {
         return false;
      }

      if(Role.isAdmin(role)) {
         return true;
      }

      SecurityProvider provider = getSecurity().getSecurityProvider();
      Role obj = provider == null ? null : provider.getRole(role);
      String[] roles = obj == null ? null : obj.getRoles();

      for(int i = 0; roles != null && i < roles.length; i++) {
         if(isAdministrator(roles[i], visited)) {
            return true;
         }
      }

      return false;
   }

   private static boolean isAdministratorGroup(String group, Set visited) {
      SecurityProvider provider = getSecurity().getSecurityProvider();

      if(group == null || provider == null || !visited.add(group)) {
         return false;
      }

      Group obj = provider.getGroup(group);

      if(obj == null) {
         return false;
      }

      String[] roles = obj.getRoles();

      for(int i = 0; roles != null && i < roles.length; i++) {
         if(isAdministrator(roles[i])) {
            return true;
         }
      }

      String[] groups = obj.getGroups();

      for(int i = 0; groups != null && i < groups.length; i++) {
         if(isAdministratorGroup(groups[i], visited)) {
            return true;
         }
      }

      return false;
   }

   private static Properties getAdminProperties() {
      String file = SreeEnv.getProperty("security.admin.file", "adm.properties");
      DataSpace space = DataSpace.getDataSpace();

      if(!space.exists(null, file)) {
         return null;
      }

      InputStream input = null;

      try {
         input = space.getInputStream(null, file);
         Properties prop = new Properties();
         prop.load(input);
         return prop;
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         return null;
      }
      finally {
         if(input != null) {
            space.releaseInputStream(input);
         }
      }
   }

   /**
    * Create a security engine with the provider named in the
    * security.provider property.
    */
   protected SecurityEngine() {
      init();
   }

   /**
    * Load the provider named in the security.provider property again, after
    * the property changed; the old provider is released. An empty property
    * turns the security off.
    */
   public synchronized void init() {
      String cls = SreeEnv.getProperty("security.provider", "");
      failed = false;

      if(provider != null) {
         provider.tearDown();
         provider = null;
      }

      if(cls != null && cls.trim().length() > 0) {
         try {
            provider = (SecurityProvider)
               Class.forName(cls.trim()).getConstructor().newInstance();
         }
         catch(Throwable ex) {
            SreeLog.print("Failed to load security provider: " + cls, SreeLog.ERROR);
            SreeLog.print(ex, SreeLog.ERROR);
            failed = true;
         }
      }
   }

   /**
    * Get the security provider, or null if the security is off.
    */
   public SecurityProvider getSecurityProvider() {
      return provider;
   }

   /**
    * Get the provider of this server itself, also when users log in to it
    * from another server.
    */
   public SecurityProvider getDefaultSecurityProvider() {
      return provider;
   }

   /**
    * Log a user in.
    * @param user the client information of the user.
    * @param ticket the credential, a DefaultTicket or its string form.
    * @return the principal of the user.
    * @throws SRSecurityException if the login fails.
    */
   public Principal authenticate(ClientInfo user, Object ticket)
      throws SRSecurityException
   {
      String name = user.getUserName();

      if(provider == null) {
         if(failed) {
            throw new SRSecurityException("Security provider not loaded");
         }

         return new SRPrincipal(user, new String[] {XPrincipal.EVERYONE},
                                new String[0], random.nextLong());
      }

      if(name == null || !provider.authenticate(name, ticket)) {
         throw new SRSecurityException("Invalid user name or password: " +
                                       name);
      }

      User obj = provider.getUser(name);
      String[] roles = provider.getRoles(name);
      String[] groups = obj == null ? new String[0] : obj.getGroups();
      SRPrincipal principal =
         new SRPrincipal(user, roles, groups, random.nextLong());

      if(obj != null && obj.getLocale() != null) {
         principal.setProperty(XPrincipal.LOCALE, obj.getLocale());
      }

      return principal;
   }

   /**
    * Log a user out.
    * @param user the principal of the user.
    */
   public void logout(Principal user) {
      if(user != null) {
         SreeLog.print("Logout: " + user.getName(), SreeLog.DEBUG);
      }
   }

   /**
    * Change the password of a logged in user.
    * @param user the principal of the user.
    * @param password the new password.
    */
   public void changePassword(Principal user, String password)
      throws SRSecurityException
   {
      EditableAuthenticationProvider editable =
         SUtil.getEditableAuthenticationProvider(provider);

      if(editable == null) {
         throw new SRSecurityException(
            "The security provider does not support changing passwords");
      }

      editable.changePassword(user.getName(), password);
   }

   /**
    * Check if a user may access a resource. Administrators may access every
    * resource. Otherwise the permission of the resource is checked, or if
    * it has none, that of the nearest folder above it that has one; a
    * resource without any permission is denied.
    * @param user the principal of the user.
    * @param resource the resource path.
    * @param action 'r' read, 'w' write, 'd' delete.
    */
   public boolean checkPermission(Principal user, String resource,
                                  char action)
   {
      if(provider == null) {
         return !failed;
      }

      if(user == null || resource == null) {
         return false;
      }

      String[] roles = user instanceof XPrincipal ?
         ((XPrincipal) user).getRoles() : provider.getRoles(user.getName());
      String[] groups = user instanceof XPrincipal ?
         ((XPrincipal) user).getGroups() : new String[0];

      if(user instanceof XPrincipal && ((XPrincipal) user).isAdmin()) {
         return true;
      }

      for(int i = 0; roles != null && i < roles.length; i++) {
         if(isAdministrator(roles[i])) {
            return true;
         }
      }

      for(int i = 0; groups != null && i < groups.length; i++) {
         if(isAdministratorGroup(groups[i])) {
            return true;
         }
      }

      Permission perm = findPermission(resource);

      if(perm == null) {
         return false;
      }

      PermissionChecker checker = new PermissionChecker(provider);
      User obj = provider.getUser(user.getName());

      if(obj != null) {
         return checker.checkPermission(obj, perm, action, true);
      }

      if(perm.checkUser(user.getName(), action)) {
         return true;
      }

      for(int i = 0; groups != null && i < groups.length; i++) {
         Group group = provider.getGroup(groups[i]);

         if(group != null && checker.checkPermission(group, perm, action, true))
         {
            return true;
         }
      }

      for(int i = 0; roles != null && i < roles.length; i++) {
         Role role = provider.getRole(roles[i]);

         if(role != null && checker.checkPermission(role, perm, action, true)) {
            return true;
         }
         else if(role == null && perm.checkRole(roles[i], action)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Find the permission of a resource or of the nearest folder above it.
    */
   private Permission findPermission(String resource) {
      String path = resource;

      while(true) {
         Permission perm = provider.getPermission(path);

         if(perm != null && !perm.isBlank()) {
            return perm;
         }

         int idx = path.lastIndexOf('/');

         if(idx > 0) {
            path = path.substring(0, idx);
         }
         else if(!path.equals("/") && !path.startsWith("_")) {
            path = "/";
         }
         else {
            return null;
         }
      }
   }

   /**
    * Get the permission set on a resource.
    */
   public Permission getPermission(String resource) {
      return provider == null ? null : provider.getPermission(resource);
   }

   /**
    * Set the permission of a resource.
    */
   public void setPermission(String resource, Permission perm) {
      if(provider != null) {
         if(perm == null) {
            provider.removePermission(resource);
         }
         else {
            provider.setPermission(resource, perm);
         }
      }
   }

   /**
    * Remove the permission of a resource.
    */
   public void removePermission(String resource) {
      if(provider != null) {
         provider.removePermission(resource);
      }
   }

   /**
    * Get all user names.
    */
   public String[] getUsers() {
      return provider == null ? new String[0] : provider.getUsers();
   }

   /**
    * Get the users of a group.
    */
   public String[] getUsers(String group) {
      return provider == null ? new String[0] : provider.getUsers(group);
   }

   /**
    * Get the users that belong to no group.
    */
   public String[] getIndividualUsers() {
      return provider == null ? new String[0] : provider.getIndividualUsers();
   }

   /**
    * Get all role names.
    */
   public String[] getRoles() {
      return provider == null ? new String[0] : provider.getRoles();
   }

   /**
    * Get the roles of a user.
    */
   public String[] getRoles(String user) {
      return provider == null ? new String[0] : provider.getRoles(user);
   }

   /**
    * Get all group names.
    */
   public String[] getGroups() {
      return provider == null ? new String[0] : provider.getGroups();
   }

   /**
    * Get the email addresses of a user: the one the user set in the portal's
    * preferences (the user's email property), else those of the provider.
    */
   public String[] getEmails(String user) {
      Object email = UserEnv.getProperty(new SRPrincipal(user, new String[0], 0L), "email");

      if(email != null) {
         return new String[] {(String) email};
      }

      return provider == null ? new String[0] : provider.getEmails(user);
   }

   /**
    * Check if an identity (user, group or role) exists in the provider.
    */
   public boolean isValidIdentity(Identity identity) {
      return provider == null || identity == null ||
         provider.findIdentity(identity) != null;
   }

   /**
    * Get the email addresses of the users that belong to no group.
    */
   public String[] getIndividualEmailAddresses() {
      Vector list = new Vector();
      String[] users = getIndividualUsers();

      for(int i = 0; i < users.length; i++) {
         String[] emails = getEmails(users[i]);

         for(int j = 0; emails != null && j < emails.length; j++) {
            if(emails[j] != null && emails[j].length() > 0 && !list.contains(emails[j])) {
               list.add(emails[j]);
            }
         }
      }

      return (String[]) list.toArray(new String[list.size()]);
   }

   /**
    * Get the identities under a node of the identity tree, unfiltered.
    * @see #getSubIdentities(IdentityNode,String,String,String,boolean,boolean,boolean)
    */
   public IdentityNode[] getSubIdentities(IdentityNode parent) {
      return getSubIdentities(parent, null, null, null, false, false, false);
   }

   /**
    * Get the identities under a node of the identity tree. Under the root
    * (type ROOT_NODE) come the groups in no other group, the users in no
    * group and the roles; under USERS_NODE the same without the roles; under
    * ROLES_NODE the roles; under a group its groups and users; under a role
    * the groups and users that have it; a user has none.
    * @param userFilter, groupFilter, roleFilter keep only the users, groups or
    * roles whose names contain the text (any case); null or empty keeps all.
    * @param hideUsers, hideGroups, hideRoles leave out that kind.
    */
   public IdentityNode[] getSubIdentities(IdentityNode parent, String userFilter,
                                          String groupFilter, String roleFilter,
                                          boolean hideUsers, boolean hideGroups,
                                          boolean hideRoles)
   {
      Vector groups = new Vector();
      Vector users = new Vector();
      Vector roles = new Vector();
      int type = parent == null ? ROOT_NODE : parent.getType();
      String name = parent == null ? null : parent.getName();
      String[] all = getGroups();

      if(type == ROOT_NODE || type == USERS_NODE) {
         for(int i = 0; i < all.length; i++) {
            Group group = provider.getGroup(all[i]);

            if(group == null || group.getGroups() == null || group.getGroups().length == 0) {
               groups.add(all[i]);
            }
         }

         users.addAll(java.util.Arrays.asList(getIndividualUsers()));
      }

      if(type == ROOT_NODE || type == ROLES_NODE) {
         roles.addAll(java.util.Arrays.asList(getRoles()));
      }
      else if(type == Identity.GROUP) {
         for(int i = 0; i < all.length; i++) {
            Group group = provider.getGroup(all[i]);

            if(group != null && contains(group.getGroups(), name)) {
               groups.add(all[i]);
            }
         }

         users.addAll(java.util.Arrays.asList(getUsers(name)));
      }
      else if(type == Identity.ROLE) {
         for(int i = 0; i < all.length; i++) {
            Group group = provider.getGroup(all[i]);

            if(group != null && contains(group.getRoles(), name)) {
               groups.add(all[i]);
            }
         }

         String[] names = getUsers();

         for(int i = 0; i < names.length; i++) {
            if(contains(getRoles(names[i]), name)) {
               users.add(names[i]);
            }
         }
      }

      Vector nodes = new Vector();
      addNodes(nodes, groups, Identity.GROUP, groupFilter, hideGroups);
      addNodes(nodes, users, Identity.USER, userFilter, hideUsers);
      addNodes(nodes, roles, Identity.ROLE, roleFilter, hideRoles);
      return (IdentityNode[]) nodes.toArray(new IdentityNode[nodes.size()]);
   }

   /**
    * Add a node for each name that the filter keeps.
    */
   private void addNodes(Vector nodes, Vector names, int type, String filter,
                         boolean hide)
   {
      if(hide || provider == null) {
         return;
      }

      filter = filter == null ? "" : filter.toLowerCase();

      for(int i = 0; i < names.size(); i++) {
         String name = (String) names.get(i);

         if(name != null && name.toLowerCase().indexOf(filter) >= 0) {
            nodes.add(new IdentityNode(name, type, type != Identity.USER));
         }
      }
   }

   /**
    * Check if the array holds the name.
    */
   private static boolean contains(String[] arr, String name) {
      for(int i = 0; arr != null && i < arr.length; i++) {
         if(arr[i] != null && arr[i].equals(name)) {
            return true;
         }
      }

      return false;
   }

   /**
    * The type of the root node of the identity tree.
    */
   public static final int ROOT_NODE = -1;
   /**
    * The type of the node holding the users and groups.
    */
   public static final int USERS_NODE = -2;
   /**
    * The type of the node holding the roles.
    */
   public static final int ROLES_NODE = -3;

   private static Hashtable engines = new Hashtable();
   private static final SecureRandom random = new SecureRandom();
   private SecurityProvider provider;
   private boolean failed;
}
