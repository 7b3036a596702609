package fendato.sree.security.ldap;

import fendato.sree.SreeLog;
import fendato.sree.security.AbstractAuthenticationProvider;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.Group;
import fendato.sree.security.Role;
import fendato.sree.security.SRSecurityException;
import fendato.sree.security.User;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * LdapAuthenticationProvider reads users, groups and roles from an LDAP
 * directory and checks passwords by binding as the user. The subclasses
 * give the connection and the layout of the directory: the base, search
 * filter and naming attribute of users, roles and groups. Users are found
 * under the user base; groups are the entries found under the group base,
 * and the groups of a user are the group entries above it; roles are
 * entries whose members are found with the roles search, in which {0}
 * stands for the member name and {1} for its full name.
 */
public abstract class LdapAuthenticationProvider
   extends AbstractAuthenticationProvider
{
   /**
    * Create the directory context.
    */
   protected abstract DirContext createContext() throws NamingException;

   /**
    * Initialize directory specific things once the context is created.
    */
   protected abstract void initInstance(DirContext context)
      throws NamingException;

   /**
    * Clear cached data.
    */
   public abstract void clear();

   /**
    * Get the base of the user entries, relative to the context.
    */
   protected abstract String getUserBase();

   /**
    * Get the search filter of user entries.
    */
   protected abstract String getUserSearch();

   /**
    * Get the attribute holding the user name.
    */
   protected abstract String getUserAttribute();

   /**
    * Get the base of the role entries.
    */
   protected abstract String getRoleBase();

   /**
    * Get the search filter of role entries.
    */
   protected abstract String getRoleSearch();

   /**
    * Get the attribute holding the role name.
    */
   protected abstract String getRoleAttribute();

   /**
    * Get the filter of the roles of a member: mode 0 for a user, 2 for a
    * role.
    */
   protected abstract String getRolesSearch(int mode);

   /**
    * Get the base of the group entries.
    */
   protected abstract String getGroupBase();

   /**
    * Get the search filter of group entries.
    */
   protected abstract String getGroupSearch();

   /**
    * Get the attribute holding the group name.
    */
   protected abstract String getGroupAttribute();

   /**
    * Get the attribute holding the email address.
    */
   protected abstract String getMailAttribute();

   /**
    * Get the directory context, creating it if it isn't open.
    */
   protected synchronized DirContext getContext() throws NamingException {
      if(context != null) {
         try {
            context.getAttributes("");
         }
         catch(CommunicationException ex) {
            tearDown();
         }
      }

      if(context == null) {
         context = createContext();
         initInstance(context);
      }

      return context;
   }

   /**
    * Check that the directory can be reached with the settings.
    */
   public void checkParameters() throws SRSecurityException {
      try {
         synchronized(this) {
            tearDown();
            getContext();
         }
      }
      catch(NamingException ex) {
         SreeLog.print(ex, SreeLog.WARNING);
         throw new SRSecurityException("Connection failed");
      }
   }

   /**
    * Get all user names.
    */
   public String[] getUsers() {
      return names(search(getUserBase(), getUserSearch(), getUserAttribute(),
                          SearchControls.SUBTREE_SCOPE), getUserAttribute());
   }

   /**
    * Get the users directly in a group.
    */
   public String[] getUsers(String group) {
      SearchResult entry = findGroup(group);

      if(entry == null) {
         return new String[0];
      }

      return names(search(entry.getNameInNamespace(), getUserSearch(),
                          getUserAttribute(), SearchControls.ONELEVEL_SCOPE,
                          true), getUserAttribute());
   }

   /**
    * Get the users directly under the user base, in no group.
    */
   public String[] getIndividualUsers() {
      return names(search(getUserBase(), getUserSearch(), getUserAttribute(),
                          SearchControls.ONELEVEL_SCOPE), getUserAttribute());
   }

   /**
    * Get the email addresses of a user.
    */
   public String[] getEmails(String name) {
      SearchResult entry = findUser(name);
      return entry == null ? new String[0] :
         values(entry.getAttributes(), getMailAttribute());
   }

   /**
    * Get the email addresses of all users.
    */
   public String[] getIndividualEmailAddresses() {
      ArrayList list = new ArrayList();
      ArrayList users = search(getUserBase(), getUserSearch(),
         getMailAttribute(), SearchControls.SUBTREE_SCOPE);

      for(int i = 0; i < users.size(); i++) {
         String[] mails = values(((SearchResult) users.get(i)).getAttributes(),
                                 getMailAttribute());

         for(int j = 0; j < mails.length; j++) {
            list.add(mails[j]);
         }
      }

      return (String[]) list.toArray(new String[list.size()]);
   }

   /**
    * Get all role names.
    */
   public String[] getRoles() {
      return names(search(getRoleBase(), getRoleSearch(), getRoleAttribute(),
                          SearchControls.SUBTREE_SCOPE), getRoleAttribute());
   }

   /**
    * Get the roles of a user.
    */
   public String[] getRoles(String user) {
      SearchResult entry = findUser(user);
      return entry == null ? new String[0] : getMemberRoles(user, entry, 0);
   }

   /**
    * Get a role with the roles it belongs to.
    */
   public Role getRole(String name) {
      SearchResult entry = find(getRoleBase(), getRoleSearch(),
                                getRoleAttribute(), name);
      return entry == null ? null :
         new Role(name, getMemberRoles(name, entry, 2));
   }

   /**
    * Get all group names.
    */
   public String[] getGroups() {
      return names(search(getGroupBase(), getGroupSearch(),
                          getGroupAttribute(), SearchControls.SUBTREE_SCOPE), getGroupAttribute());
   }

   /**
    * Get a group with the group it belongs to.
    */
   public Group getGroup(String name) {
      SearchResult entry = findGroup(name);

      if(entry == null) {
         return null;
      }

      return new Group(name, null, getParentGroups(entry), new String[0]);
   }

   /**
    * Get a user with its emails, groups and roles.
    */
   public User getUser(String name) {
      SearchResult entry = findUser(name);

      if(entry == null) {
         return null;
      }

      return new User(name, values(entry.getAttributes(), getMailAttribute()),
                      getParentGroups(entry), getMemberRoles(name, entry, 0),
                      null, null);
   }

   /**
    * Check the password of a user by binding to the directory as the user.
    * @param name the user name.
    * @param credential a DefaultTicket or its string form.
    */
   public boolean authenticate(String name, Object credential) {
      if(name == null || credential == null) {
         return false;
      }

      DefaultTicket ticket = credential instanceof DefaultTicket ?
         (DefaultTicket) credential : DefaultTicket.parse(credential.toString());
      String password = ticket.getPassword();

      // an empty password would make an anonymous bind, which succeeds
      if(password == null || password.length() == 0 ||
         !name.equals(ticket.getName()))
      {
         return false;
      }

      SearchResult entry = findUser(name);

      if(entry == null) {
         return false;
      }

      try {
         Hashtable env = (Hashtable) getContext().getEnvironment().clone();
         env.put(Context.SECURITY_AUTHENTICATION, "simple");
         env.put(Context.SECURITY_PRINCIPAL, entry.getNameInNamespace());
         env.put(Context.SECURITY_CREDENTIALS, password);
         new InitialDirContext(env).close();
         return true;
      }
      catch(NamingException ex) {
         SreeLog.print("User " + name + " authentication failed: " +
                       ex.getMessage(), SreeLog.INFO);
         return false;
      }
   }

   /**
    * Close the directory context.
    */
   public synchronized void tearDown() {
      if(context != null) {
         try {
            context.close();
         }
         catch(NamingException ex) {
            // closed already
         }

         context = null;
      }
   }

   private SearchResult findUser(String name) {
      return find(getUserBase(), getUserSearch(), getUserAttribute(), name);
   }

   private SearchResult findGroup(String name) {
      return find(getGroupBase(), getGroupSearch(), getGroupAttribute(), name);
   }

   /**
    * Find the entry with a name under a base.
    */
   private SearchResult find(String base, String filter, String attr,
                             String name)
   {
      if(name == null) {
         return null;
      }

      String search = "(&" + filter + "(" + attr + "=" + escape(name) + "))";
      ArrayList list = search(base, search, attr, SearchControls.SUBTREE_SCOPE);
      return list.size() == 0 ? null : (SearchResult) list.get(0);
   }

   /**
    * Get the groups above an entry: the group entries among its ancestors
    * up to the group base, nearest only.
    */
   private String[] getParentGroups(SearchResult entry) {
      try {
         DirContext ctx = getContext();
         String groupBase = fullName(ctx, getGroupBase());
         javax.naming.ldap.LdapName dn =
            new javax.naming.ldap.LdapName(entry.getNameInNamespace());
         javax.naming.ldap.LdapName base =
            new javax.naming.ldap.LdapName(groupBase);

         while(dn.size() > base.size() + 1) {
            dn = (javax.naming.ldap.LdapName) dn.getPrefix(dn.size() - 1);
            javax.naming.ldap.Rdn rdn = dn.getRdn(dn.size() - 1);

            if(rdn.getType().equalsIgnoreCase(getGroupAttribute()) &&
               dn.startsWith(base))
            {
               return new String[] {rdn.getValue().toString()};
            }
         }
      }
      catch(NamingException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return new String[0];
   }

   /**
    * Get the roles of a member through the roles search.
    */
   private String[] getMemberRoles(String name, SearchResult entry, int mode) {
      String filter = getRolesSearch(mode);

      if(filter == null) {
         return new String[0];
      }

      filter = filter.replace("{0}", escape(name));
      filter = filter.replace("{1}", escape(entry.getNameInNamespace()));
      return names(search(getRoleBase(), filter, getRoleAttribute(),
                          SearchControls.SUBTREE_SCOPE), getRoleAttribute());
   }

   private ArrayList search(String base, String filter, String attr,
                            int scope)
   {
      return search(base, filter, attr, scope, false);
   }

   /**
    * Search the directory; errors are logged and give no result.
    */
   private ArrayList search(String base, String filter, String attr,
                            int scope, boolean full)
   {
      ArrayList list = new ArrayList();
      NamingEnumeration result = null;

      try {
         DirContext ctx = getContext();
         SearchControls ctrl = new SearchControls();
         ctrl.setSearchScope(scope);
         ctrl.setReturningAttributes(new String[] {attr, getMailAttribute()});
         String name = full ? relativeName(ctx, base) : base;
         result = ctx.search(name == null ? "" : name, filter, ctrl);

         while(result.hasMore()) {
            SearchResult item = (SearchResult) result.next();

            // the base entry itself isn't one of its entries
            if(item.getName().length() > 0) {
               list.add(item);
            }
         }
      }
      catch(NamingException ex) {
         SreeLog.print("LDAP search failed on " + base + ": " + ex, SreeLog.ERROR);
      }
      finally {
         if(result != null) {
            try {
               result.close();
            }
            catch(NamingException ex) {
               // closed already
            }
         }
      }

      return list;
   }

   /**
    * Get the names in the naming attribute of search results.
    */
   private static String[] names(ArrayList list, String attr) {
      ArrayList names = new ArrayList();

      for(int i = 0; i < list.size(); i++) {
         String[] vals = values(((SearchResult) list.get(i)).getAttributes(),
                                attr);

         if(vals.length > 0 && !names.contains(vals[0])) {
            names.add(vals[0]);
         }
      }

      return (String[]) names.toArray(new String[names.size()]);
   }

   /**
    * Get the string values of an attribute.
    */
   private static String[] values(Attributes attrs, String id) {
      Attribute attr = attrs == null ? null : attrs.get(id);
      ArrayList list = new ArrayList();

      try {
         for(int i = 0; attr != null && i < attr.size(); i++) {
            list.add(String.valueOf(attr.get(i)));
         }
      }
      catch(NamingException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return (String[]) list.toArray(new String[list.size()]);
   }

   /**
    * Get the full name of a name relative to the context.
    */
   private static String fullName(DirContext ctx, String name)
      throws NamingException
   {
      String root = ctx.getNameInNamespace();

      if(name == null || name.length() == 0) {
         return root;
      }

      return root == null || root.length() == 0 ? name : name + "," + root;
   }

   /**
    * Get the name relative to the context of a full name.
    */
   private static String relativeName(DirContext ctx, String name)
      throws NamingException
   {
      String root = ctx.getNameInNamespace();

      if(root == null || root.length() == 0) {
         return name;
      }

      javax.naming.ldap.LdapName dn = new javax.naming.ldap.LdapName(name);
      javax.naming.ldap.LdapName base = new javax.naming.ldap.LdapName(root);
      return dn.startsWith(base) ?
         dn.getSuffix(base.size()).toString() : name;
   }

   /**
    * Escape the special characters of a filter value (RFC 4515).
    */
   private static String escape(String value) {
      StringBuffer sb = new StringBuffer();

      for(int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);

         switch(c) {
         case '\\': sb.append("\\5c"); break;
         case '*': sb.append("\\2a"); break;
         case '(': sb.append("\\28"); break;
         case ')': sb.append("\\29"); break;
         case '\0': sb.append("\\00"); break;
         default: sb.append(c);
         }
      }

      return sb.toString();
   }

   private DirContext context;
}
