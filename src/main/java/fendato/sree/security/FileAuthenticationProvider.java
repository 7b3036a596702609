package fendato.sree.security;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.uql.util.Identity;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataChangeListenerManager;
import fendato.util.DataSpace;
import fendato.util.Tool;
import fendato.util.TransformerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * File authentication provider.
 *
 */
public class FileAuthenticationProvider extends AbstractEditableAuthenticationProvider  {
   /**
    * Initialize the provider.
    */
   private synchronized void init() {
      if(inited) {
         return;
      }

      // Set before loading so that addUser and addRole, which call init() while the default
      // accounts are seeded, return at once instead of recursing. A load failure is only logged,
      // so the maps stay as far as they were filled until a file change resets inited.
      inited = true;
      // Fresh maps discard all in-memory state before the files are read again.
      roleMap = new Hashtable();
      groupMap = new Hashtable();
      userMap = new Hashtable();

      try {
         loadUsersAndGroups();
         loadRoles();
      }
      catch(Throwable ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   /**
    * Load current users and groups.
    */
   private void loadUsersAndGroups() throws Exception {
      DataSpace space = DataSpace.getDataSpace();

      if(!space.exists(null, userFile)) {
         SreeLog.print("Password file: " + userFile + " does not exist",
                       SreeLog.WARNING);
         String id = "admin";
         String pass = SUtil.hash("admin");
         Properties prop = getAdminProperties(space);

         if(prop != null) {
            id = prop.getProperty("admin_userid", id);
            // admin_passwd is stored as given, so it must already be hashed; without it the
            // default is the hash of the default password.
            pass = prop.getProperty("admin_passwd", pass);
         }

         FSUser adminUser = new FSUser(id);
         adminUser.setPassword(pass);
         adminUser.setRoles(new String[] {Role.ADMINISTRATOR, Role.EVERYONE});
         // With no password file, each addUser call rewrites the file, so the seeded admin and
         // guest accounts end up on disk.
         addUser(adminUser);

         FSUser user = new FSUser("guest");
         user.setPassword(SUtil.hash(java.util.UUID.randomUUID().toString()));
         user.setRoles(new String[] {Role.EVERYONE});
         addUser(user);

         return;
      }

      InputStream input = null;

      try {
         input = space.getInputStream(null, userFile);
         dataChange.addChangeListener(space, null, userFile, changeListener,
                                      6);
         Document doc = Tool.parseXML(input);
         NodeList reglst = doc.getElementsByTagName("Registry");

         if(reglst != null && reglst.getLength() > 0) {
            Element reg = (Element) reglst.item(0);
            // An FSUser named exactly "admin" or the configured admin id counts. The element added below changes
            // the parsed document only; the file is not rewritten here.
            boolean admin = isNodeExist(reg, "FSUser", "admin");

            if(!admin) {
               Properties prop = getAdminProperties(space);

               if(prop != null) {
                  String id = prop.getProperty("admin_userid", "admin");
                  String pass = prop.getProperty("admin_passwd", SUtil.hash("admin"));

                  if(!isNodeExist(reg, "FSUser", id)) {
                     Element e = doc.createElement("FSUser");
                     Element e0 = doc.createElement("name");
                     e.appendChild(e0);
                     CDATASection t = doc.createCDATASection(id);
                     e0.appendChild(t);

                     Element e1 = doc.createElement("password");
                     e.appendChild(e1);
                     t = doc.createCDATASection(pass);
                     e1.appendChild(t);

                     Element e2 = doc.createElement("emails");
                     e.appendChild(e2);

                     Element e3 = doc.createElement("roles");
                     e.appendChild(e3);

                     Element e4 = doc.createElement("role");
                     e3.appendChild(e4);
                     CDATASection ce = doc.createCDATASection("Administrator");
                     e4.appendChild(ce);

                     Element e5 = doc.createElement("role");
                     e3.appendChild(e5);
                     ce = doc.createCDATASection("Everyone");
                     e5.appendChild(ce);

                     Element e6 = doc.createElement("groups");
                     e.appendChild(e6);
                     reg.appendChild(e);
                  }
               }
            }
         }

         TransformerManager manager = TransformerManager.getManager("security");
         Properties prop = manager.getProperties();

         if(prop == null) {
            prop = new Properties();
            manager.setProperties(prop);
         }

         // The manager's Properties object is shared, so FILE_NAME must be set again before every
         // transform to say which file is being converted.
         prop.setProperty("FILE_NAME", "SECURITY_USRS_GROUPS");
         doc = manager.transform(doc);
         Element root = doc.getDocumentElement();
         // The version is checked after the transform, so the transformed document must carry the
         // version writeHead writes.
         checkVersion(root);

         // read groups
         NodeList list = Tool.getChildNodesByTagName(root, "FSGroup");

         for(int i = 0; i < list.getLength(); i++) {
            Element item = (Element) list.item(i);
            FSGroup group = new FSGroup();
            group.parseXML(item);
            // Keyed by name: a later element with the same name replaces an earlier one.
            groupMap.put(group.name, group);
         }

         // read users
         list = Tool.getChildNodesByTagName(root, "FSUser");

         for(int i = 0; i < list.getLength(); i++) {
            Element item = (Element) list.item(i);
            FSUser user = new FSUser();
            user.parseXML(item);
            userMap.put(user.name, user);
         }
      }
      finally {
         if(input != null) {
            space.releaseInputStream(input);
         }
      }
   }

   /**
    * Check if element exists.
    */
   private boolean isNodeExist(Element reg, String nodeName,
                               String name) {
      NodeList l = Tool.getChildNodesByTagName(reg, nodeName);

      if(l == null || l.getLength() <= 0) {
         return false;
      }

      for(int i = 0; i < l.getLength(); i++) {
         String nd = Tool.getValue(Tool.getChildNodeByTagName((Element) l.item(i), "name"));

         if(nd.equals(name)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Save users and groups.
    */
   private synchronized void saveUsersAndGroups() {
      DataSpace space = null;
      OutputStream output = null;

      try {
         space = DataSpace.getDataSpace();
         // The listener is removed during the write so this provider's own save is not reported as
         // a change that would discard the in-memory maps.
         dataChange.removeChangeListener(space, null, userFile, changeListener);
         output = space.getOutputStream(null, userFile);
         PrintWriter writer = new PrintWriter(
            new OutputStreamWriter(output, "UTF8"));
         writeHead(writer);
         Iterator users = userMap.values().iterator();

         while(users.hasNext()) {
            FSUser user = (FSUser) users.next();
            user.writeXML(writer);
         }

         Iterator groups = groupMap.values().iterator();

         while(groups.hasNext()) {
            FSGroup group = (FSGroup) groups.next();
            group.writeXML(writer);
         }

         writeEnd(writer);
         writer.close();
      }
      catch(Exception ex) {
         // Write failures are only logged; the in-memory change stays in effect even if the file
         // was not written.
         SreeLog.print(ex, SreeLog.ERROR);
      }
      finally {
         if(space != null) {
            if(output != null) {
               space.releaseOutputStream(output);
            }

            // Re-registering with the file's new modification time keeps the write just made from
            // being treated as an outside change.
            long lmod = space.getLastModified(null, userFile);
            int flags = 6;
            dataChange.addChangeListener(space, null, userFile, changeListener,
                                         flags, lmod);
         }
      }
   }

   /**
    * Load current roles.
    */
   private void loadRoles() throws Exception {
      DataSpace space = DataSpace.getDataSpace();

      if(!space.exists(null, roleFile)) {
         SreeLog.print("Role file: " + roleFile + " does not exist",
                       SreeLog.WARNING);
         // With no role file the four default roles are created, each saved to the file as it is
         // added.
         addRole(new FSRole("Designer"));
         addRole(new FSRole("Advanced"));
         addRole(new FSRole("Administrator"));
         addRole(new FSRole("Everyone"));
         return;
      }

      InputStream input = null;

      try {
         input = space.getInputStream(null, roleFile);
         dataChange.addChangeListener(space, null, roleFile, changeListener,
                                      6);
         Document doc = Tool.parseXML(input);
         TransformerManager manager = TransformerManager.getManager("security");
         Properties prop = manager.getProperties();

         if(prop == null) {
            prop = new Properties();
            manager.setProperties(prop);
         }

         prop.setProperty("FILE_NAME", "SECURITY_ROLES");
         doc = manager.transform(doc);
         Element root = doc.getDocumentElement();
         checkVersion(root);
         NodeList list = Tool.getChildNodesByTagName(root, "FSRole");

         for(int i = 0; i < list.getLength(); i++) {
            Element item = (Element) list.item(i);
            FSRole role = new FSRole();
            role.parseXML(item);
            roleMap.put(role.getName(), role);
         }
      }
      finally {
         if(input != null) {
            space.releaseInputStream(input);
         }
      }
   }

   /**
    * Save roles.
    */
   private synchronized void saveRoles() {
      DataSpace space = null;
      OutputStream output = null;

      try {
         space = DataSpace.getDataSpace();
         dataChange.removeChangeListener(space, null, roleFile, changeListener);
         output = space.getOutputStream(null, roleFile);
         PrintWriter writer = new PrintWriter(
            new OutputStreamWriter(output, "UTF8"));
         writeHead(writer);
         Iterator roleI = roleMap.values().iterator();

         while(roleI.hasNext()) {
            FSRole role = (FSRole) roleI.next();
            role.writeXML(writer);
         }

         writeEnd(writer);
         writer.close();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
      finally {
         if(space != null) {
            if(output != null) {
               space.releaseOutputStream(output);
            }

            // Unlike the user file, the role file listener is re-registered with the current clock
            // time, not the file's modification time.
            long time = System.currentTimeMillis();
            int flags = 6;
            dataChange.addChangeListener(space, null, roleFile, changeListener,
                                         flags, time);
         }
      }
   }

   private void writeHead(PrintWriter writer) throws IOException {
      writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
      writer.println("<Registry>");

      // must match the version expected by checkVersion
      writer.println("<Version>9.0</Version>");
   }

   private void writeEnd(PrintWriter writer) throws IOException {
      writer.println("</Registry>");
   }

   /**
    * Check file version.
    */
   private void checkVersion(Element root) throws Exception {
      Element verNode = Tool.getChildNodeByTagName(root, "Version");
      String version = Tool.getValue(verNode);

      // The version must be exactly the string "9.0"; anything else, including a missing Version
      // element, aborts the load.
      if(!"9.0".equals(version)) {
         throw new Exception(
            "The version of the security files is incorrect");
      }
   }

   /**
    * Method for getting the details of a particular user.
    *
    * @param String uname name of the user.
    * @return User a object for that particular user.
    *
    */
   public User getUser(String uname) {
      init();
      return (User) userMap.get(uname);
   }

   /**
    * Method for getting all the usersname.
    *
    * @return String[] a array consisting of usernames.
    *
    */
   public String[] getUsers() {
      init();
      String[] temp = null;

      synchronized(userMap) {
         Set list = userMap.keySet();
         temp = new String[list.size()];
         list.toArray(temp);
      }

      return temp;
   }

   /**
    * Method for getting all the users of a particular group.
    *
    * @param String gname name of the group.
    * @return String[] a array consisting of users belonging to the same
    * group.
    *
    */
   public String[] getUsers(String gname) {
      init();
      ArrayList al = new ArrayList();

      synchronized(userMap) {
         Iterator users = userMap.values().iterator();

         while(users.hasNext()) {
            User user = (User) users.next();
            String[] groups = user.getGroups();

            // A null gname selects users that belong to no group; a user in any group never
            // matches null.
            if(gname == null && groups.length == 0) {
               al.add(user.getName());
            }

            for(int i = 0; i < groups.length; i++) {
               if(groups[i].equals(gname)) {
                  al.add(user.getName());
                  break;
               }
            }
         }
      }

      String[] temp = new String[al.size()];
      al.toArray(temp);
      return temp;
   }

   /**
    * Get all the usernames that have been assigned a certain role.
    *
    * @param role, the role to check for.
    * @return a list of usernames.
    */
   public String[] getUsersByRole(String role) {
      init();
      String[] temp = null;

      synchronized(userMap) {
         Enumeration keys = userMap.keys();
         ArrayList al = new ArrayList();

         while(keys.hasMoreElements()) {
            User user = (User) userMap.get(keys.nextElement());
            String[] roles = user.getRoles();

            for(int i = 0; i < roles.length; i++) {
               // Only roles assigned directly to the user are checked, not roles reached through
               // groups.
               if(roles[i].equals(role)) {
                  al.add(user.getName());
                  break;
               }
            }
         }

         temp = new String[al.size()];
         al.toArray(temp);
      }

      return temp;
   }

   public String[] getIndividualUsers() {
      init();
      ArrayList al = new ArrayList();

      synchronized(userMap) {
         Iterator users = userMap.values().iterator();

         while(users.hasNext()) {
            User user = (User) users.next();
            String[] groups = user.getGroups();

            if(groups.length == 0) {
               al.add(user.getName());
            }
         }
      }

      String[] temp = new String[al.size()];
      al.toArray(temp);
      return temp;
   }

   /**
    * Method for getting the details of a particular group.
    *
    * @param String gname name of the group.
    * @return Group a object for that particular group.
    *
    */
   public Group getGroup(String gname) {
      init();
      return (Group) groupMap.get(gname);
   }

   /**
    * Method for getting all the groupnames.
    *
    * @return String[] a array consisting of groupnames.
    *
    */
   public String[] getGroups() {
      init();
      String[] temp = null;

      synchronized(groupMap) {
         Set list = groupMap.keySet();
         temp = new String[list.size()];
         list.toArray(temp);
      }

      return temp;
   }

   /**
    * Method for getting all the rolenames.
    *
    * @return String[] a array consisting of rolenames.
    *
    */
   public String[] getRoles() {
      init();
      String[] temp = null;

      synchronized(roleMap) {
         Set list = roleMap.keySet();
         temp = new String[list.size()];
         list.toArray(temp);
      }

      return temp;
   }

   /**
    * Method for getting the details of a particular Role.
    *
    * @param String rname name of the role.
    * @return Role is a object of that particular roles.
    *
    */
   public Role getRole(String rname) {
      init();
      return (Role) roleMap.get(rname);
   }

   /**
    * Method for getting all the roles pertaining to a particular user.
    *
    * @param String uname name of the username.
    * @return String[] rollnames( a array).
    *
    */
   public String[] getRoles(String uname) {
      init();
      String[] temp = null;

      synchronized(userMap) {
         User user = getUser(uname);
         temp = user == null ? new String[0] : user.getRoles();
         return temp;
      }
   }

   /**
    * Method for authenticating user.
    *
    * @param String uname name of the user
    * @param ticket a DefaultTicket, or an object whose string form is
    * parsed into one.
    * @return boolean its true if it equals the password for that user
    * else false
    */
   public boolean authenticate(String uname, Object ticket) {
      init();

      if(ticket == null) {
         SreeLog.print("Ticket is null; cannot authenticate.", SreeLog.ERROR);
         return false;
      }

      // Any other ticket object is parsed from its string form.
      if(!(ticket instanceof DefaultTicket)) {
         ticket = DefaultTicket.parse(ticket.toString());
      }

      String name = ((DefaultTicket) ticket).getName();
      String passw = ((DefaultTicket) ticket).getPassword();

      // An empty name or password fails before any lookup or hashing.
      if(name == null || name.length() == 0 || passw == null
         || passw.length() == 0)
      {
         return false;
      }

      passw = SUtil.hash(passw);
      User user = getUser(uname);

      if(user != null) {
         String pass1 = user.getPassword();

         if(pass1 == null) {
            return false;
         }

         // Both the hashed password and the ticket name must match; the ticket name must equal
         // uname exactly.
         if(passw.equals(pass1) && uname.equals(name)) {
            return true;
         }
      }

      return false;
   }


   /**
    * Clear the registered data change listeners.
    */
   public void tearDown() {
      // After this, changes to the files no longer cause a reload.
      dataChange.clear(); }


   /**
    * Method for changing password.
    *
    * @param String uname name of the username.
    * @param String password new password.
    * @exception SRSecurityException if no password is provided.
    *
    */
   public void changePassword(String uname, String password)
      throws SRSecurityException
   {
      init();

      if(password == null) {
         throw new SRSecurityException("No password is provided");
      }

      FSUser user = (FSUser) getUser(uname);

      if(user == null) {
         throw new SRSecurityException("User " + uname + " does not exist");
      }

      // Passwords are stored hashed, the same way authenticate hashes the supplied password.
      user.setPassword(SUtil.hash(password));

      saveUsersAndGroups();
   }

   /**
    * Method for adding a user.
    *
    * @param User  user object which needs to be added.
    *
    */
   public void addUser(User user) {
      init();
      userMap.put(user.getName(), user);
      saveUsersAndGroups();
   }

   /**
    * Method for setting a property in user.
    *
    * @param String name name of the user.
    * @param User user the object of which has to be set.
    *
    */
   public void setUser(String name, User user) {
      init();

      // Locks on the class object, so edits are serialized across all provider instances, not just
      // this one.
      synchronized(getClass()) {
         // The old key is removed before the put so a rename does not leave the user under both
         // names.
         userMap.remove(name);

         if(!name.equals(user.getName())) {
            fireAuthenticationChanged(name, user.getName(), 0, false);
         }

         userMap.put(user.getName(), user);
         saveUsersAndGroups();
      }
   }

   /**
    * Method for removing the user.
    *
    * @param String name username.
    *
    */
   public void removeUser(String name) {
      init();

      synchronized(getClass()) {
         userMap.remove(name);
         fireAuthenticationChanged(name, null, 0, true);
         saveUsersAndGroups();
      }
   }

   /**
    * Method for adding a group
    *
    * @param Group group to be added.
    *
    */
   public void addGroup(Group group) {
      init();
      groupMap.put(group.getName(), group);
      saveUsersAndGroups();
   }

   /**
    * Method for setting a property in group.
    *
    * @param String key the groupname.
    * @param Group group after modification.
    *
    */
   public void setGroup(String oldname, Group group) {
      init();

      synchronized(getClass()) {
         groupMap.remove(oldname);

         if(!oldname.equals(group.getName())) {
            fireAuthenticationChanged(oldname, group.getName(), 1,
                                      false);
         }

         groupMap.put(group.getName(), group);
         saveUsersAndGroups();
      }
   }

   /**
    * Method for removing the group
    *
    * @param String name group name.
    *
    */
   public void removeGroup(String name) {
      init();

      synchronized(getClass()) {
         groupMap.remove(name);
         fireAuthenticationChanged(name, null, 1, true);
         saveUsersAndGroups();
      }
   }

   /**
    * Method for adding a role.
    *
    * @param Role role to be added.
    *
    */
   public void addRole(Role role) {
      init();
      roleMap.put(role.getName(), role);
      saveRoles();
   }

   /**
    * Method for setting a property in role.
    *
    * @param String key the rolename.
    * @param Role role after modification.
    *
    */
   public void setRole(String oldname, Role role) {
      init();

      synchronized(getClass()) {
         roleMap.remove(oldname);

         // A role rename changes role names stored on users and groups, so the password file is
         // rewritten as well. The old key is removed first, so the renamed role's own role list is
         // not rewritten by this pass.
         if(!oldname.equals(role.getName())) {
            fireAuthenticationChanged(oldname, role.getName(), 2,
                                      false);
            saveUsersAndGroups();
         }

         roleMap.put(role.getName(), role);
         saveRoles();
      }
   }

   /**
    * Method for removing the role
    *
    * @param String name name of the role
    *
    */
   public void removeRole(String name) {
      init();

      synchronized(getClass()) {
         roleMap.remove(name);
         fireAuthenticationChanged(name, null, 2, true);
         saveRoles();
      }
   }

   /**
    * Update the role/group map noting the specified change.
    * Make sure groups/roles of users, roles of groups, and
    * groups/roles of roles are all updated properly.
    */
   protected void fireAuthenticationChanged(String oname, String nname,
                                            int type, boolean rm) {
      // type 1 is a group change, type 2 a role change
      if(type == Identity.GROUP) {
         // Group renames and removals reach both user memberships and the parent groups of other
         // groups.
         for(FSUser user : (Collection<FSUser>) userMap.values()) {
            String[] groups = user.getGroups();

            // When the new name is already in the list, or on removal, the old name is dropped
            // instead of replaced so no duplicate is left. E.g. groups {A, B} renamed A to B gives
            // {B}, not {B, B}. On removal nname is null, so the rm flag alone picks the remove
            // branch.
            if(!Arrays.asList(groups).contains(nname) && !rm) {
               user.setGroups(Tool.replace(groups, oname, nname));
            }
            else {
               user.setGroups(Tool.remove(groups, oname));
            }
         }

         for(FSGroup group : (Collection<FSGroup>) groupMap.values()) {
            String[] groups = group.getGroups();

            if(!Arrays.asList(groups).contains(nname) && !rm) {
               group.setGroups(Tool.replace(groups, oname, nname));
            }
            else {
               group.setGroups(Tool.remove(groups, oname));
            }
         }
      }
      else if(type == Identity.ROLE) {
         // Role renames and removals are applied to the roles each role inherits, then to group
         // roles, then to user roles.
         for(FSRole role : (Collection<FSRole>) roleMap.values()) {
            String[] roles = role.getRoles();

            if(!Arrays.asList(roles).contains(nname) && !rm) {
               role.setRoles(Tool.replace(roles, oname, nname));
            }
            else {
               role.setRoles(Tool.remove(roles, oname));
            }
         }

         for(FSGroup group : (Collection<FSGroup>) groupMap.values()) {
            String[] roles = group.getRoles();

            if(!Arrays.asList(roles).contains(nname) && !rm) {
               group.setRoles(Tool.replace(roles, oname, nname));
            }
            else {
               group.setRoles(Tool.remove(roles, oname));
            }
         }

         for(FSUser user : (Collection<FSUser>) userMap.values()) {
            String[] roles = user.getRoles();

            if(!Arrays.asList(roles).contains(nname) && !rm) {
               user.setRoles(Tool.replace(roles, oname, nname));
            }
            else {
               user.setRoles(Tool.remove(roles, oname));
            }
         }
      }

      // Type 0 (user) changes are not handled here and go only to the superclass.
      super.fireAuthenticationChanged(oname, nname, type, rm);
   }

   /**
    * Returns null when the admin file does not exist. On a read error the partly loaded properties
    * are returned.
    */
   private Properties getAdminProperties(DataSpace space) {
      Properties prop = null;

      if(space.exists(null, admFile)) {
         InputStream is = null;

         try {
            is = space.getInputStream(null, admFile);
            prop = new Properties();
            prop.load(is);
         }
         catch(Exception ex) {
            // return whatever was loaded
         }
         finally {
            space.releaseInputStream(is);
         }
      }

      return prop;
   }

   private DataChangeListener changeListener = new DataChangeListener() {
      public void dataChanged(DataChangeEvent evt) {
         SreeLog.print(evt.toString(), SreeLog.TRACE);

         // Reloads are throttled to at most one per 7000 ms; a change inside that window is only
         // logged. E.g. after a reset at t=10 s, a change at t=15 s is ignored and one at t=18 s
         // resets again. Resetting inited only marks the data stale; the reload happens on the
         // next call that runs init().
         if(System.currentTimeMillis() - lastRefresh > 7000L) {
            lastRefresh = System.currentTimeMillis();
            inited = false;
         }
      }
   };

   private Hashtable roleMap = null;
   private Hashtable groupMap = null;
   private Hashtable userMap = null;
   private boolean inited = false;
   private long lastRefresh = 0L;
   private DataChangeListenerManager dataChange =
      new DataChangeListenerManager();
   private String roleFile = SreeEnv.getProperty("security.role.file", "role.xml");
   private String userFile = SreeEnv.getProperty("security.password.file", "password.xml");
   private String admFile = SreeEnv.getProperty("security.admin.file", "adm.properties");
}
