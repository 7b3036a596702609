package fendato.sree.security;

import fendato.report.internal.Util;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * DefaultSecurityProvider, default implementation of the security provider.
 * Basic user/password/group and permission are supported.
 * The ID/password is stored in a file, default is passwd.properties,
 * user ID and group definitions (name to password or name to group id list)
 * are stored in format:
 * <pre>
 *   password.??=???   // ??: user id, ???: password (encoded)
 *   group.??=???      // ??: group id, ???: comma separated user id list
 * </pre>
 * <p>
 * The file used to store permissions is acl.properties by default.
 * It stores the default permission, as well as replet specific permissions.
 * <p>
 * The default permission:
 * 	<pre>
 *	default.users=???    // ???: comma separated user id list
 *	default.groups=???   // ???: comma separated gorup id list
 *	</pre>
 *
 *	Replet specific permissions:
 *	<pre>
 *	replet.1.name=replet1.srt      // specified replet
 *      replet.1.w.users=???     // write access from users
 *	replet.1.w.groups=???    // write access from groups
 *      replet.1.users=???       // read access from users
 *	replet.1.groups=???      // read access from groups
 *      replet.1.d.users=???     // delete access from users
 *	replet.1.d.groups=???    // delete access from groups
 *	replet.2.name=
 *       ...
 *      replet.n.name=   // when name is null, indicate end of replet list
 *	</pre>
 *
 */
public class DefaultSecurityProvider implements SecurityProvider
{
   /**
    * Create the provider and load the security settings.
    */
   public DefaultSecurityProvider() throws IOException {
      init();
      initController();
   }

   public void initController() {
      try {
         String fname = SreeEnv.getPath("security.acl.file", "acl.properties");
         Properties props = new Properties();
         InputStream fis = SUtil.getInputStream(fname);

         if(fis == null) {
            SreeLog.print("ACL file not found: " + fname);
            return;
         }

         try {
            props.load(fis);
         }
         finally {
            fis.close();
         }

         String sval = null;
         // read default groups
         sval = props.getProperty("default.groups");

         if(sval != null) {
            String[] groups = Util.split(sval, ',');
            defPerm.setReadGroups(groups);
         }

         sval = props.getProperty("default.users");

         if(sval != null) {
            String[] users = Util.split(sval, ',');
            defPerm.setReadUsers(users);
         }
      }
      catch(Throwable ex) {
         SreeLog.print(ex);
      }
   }

   /**
    * Check permission for a specified action.
    * @param resource resource identifier.
    * @param action the action to check.
    */
   public boolean checkPermission(Object ticket, String resource, char action) {
      if(ticket == null) {
	 SreeLog.print("Access denied. Ticket is null: " + resource);
	 return false;
      }

      Permission perm = resource == null || isUseDefault(resource) ?
         null : getPermission(resource);

      if(perm == null) {
	 perm = defPerm;
      }

      if(!(ticket instanceof DefaultTicket)) {
	 ticket = DefaultTicket.parse(ticket.toString());
      }

      DefaultTicket tk = (DefaultTicket) ticket;
      DefaultUserMgr.Credential cred = DefaultUserMgr.getDefaultUserMgr()
	 .getCredential(tk.getName());
      return cred != null && perm != null &&
	 cred.checkPermission(tk.getPassword(), perm, action);
   }

   /**
    * Initialize the provider.
    */
   private static synchronized void init() throws IOException {
      if(inited) {
	 return;
      }

      try {
	 String fname = SreeEnv.getPath("security.acl.file", "acl.properties");
         Properties props = new Properties();

	 if(fname != null && new File(fname).exists()) {
	    InputStream in = new FileInputStream(fname);

	    try {
	       props.load(in);
	    }
	    finally {
	       in.close();
	    }
         }

	 String sval = null;

	 // read default groups
	 sval = props.getProperty("default.groups");

	 if(sval != null) {
	    defGroups = Util.split(sval, ',');
         }

	 // read default users
	 sval = props.getProperty("default.users");

	 if(sval != null) {
	    defUsers = Util.split(sval, ',');
         }

         for(int i = 1; ; i++) {
            String prefix = "replet." + i;
            String name = props.getProperty(prefix + ".name");

            if(name == null) {
               break; // no more
            }

            defmap.put(name, new Boolean(false));
            Permission perm = new Permission();

            String[] w = Util.split(props.getProperty(prefix + ".users"), ',');
            perm.setReadUsers(w);
            w = Util.split(props.getProperty(prefix + ".groups"), ',');
            perm.setReadGroups(w);
            w = Util.split(props.getProperty(prefix + ".w.users"), ',');
            perm.setWriteUsers(w);
            w = Util.split(props.getProperty(prefix + ".w.groups"), ',');
            perm.setWriteGroups(w);
            w = Util.split(props.getProperty(prefix + ".d.users"), ',');
            perm.setDeleteUsers(w);
            w = Util.split(props.getProperty(prefix + ".d.groups"), ',');
            perm.setDeleteGroups(w);

	    resmap.put(name, perm);

         }

	 // read user and group info
         fname = SreeEnv.getPath("security.password.file",
                               "passwd.properties");

         props = new Properties();

	 if(fname != null && new File(fname).exists()) {
	    InputStream in = new FileInputStream(fname);

	    try {
	       props.load(in);
	    }
	    finally {
	       in.close();
	    }
         }

	 Enumeration keys = props.keys();

	 while(keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();

	    if(key.startsWith("password.")) {
	       passwdmap.put(key.substring(9), props.get(key));
            }
	    else if(key.startsWith("group.")) {
	       groupusers.put(key.substring(6),
		     Util.split((String) props.get(key), ','));
            }
         }

         inited = true;
      }
      catch(IOException ex1) {
         throw ex1;
      }
      catch(Throwable ex) {
         throw new IOException(ex.toString());
      }
   }

   /**
    * Get all the user names.
    * @return array of user name.
    */
   public String[] getUsers() {
      synchronized(passwdmap) {
         Enumeration names = passwdmap.keys();
         String[] users = new String[passwdmap.size()];
         int i = 0;

         while(names.hasMoreElements()) {
            users[i++] = (String) names.nextElement();
         }

         return users;
      }
   }

   /**
    * Get all the group names.
    * @return array of group name.
    */
   public String[] getGroups() {
      synchronized(groupusers) {
         Enumeration groups = groupusers.keys();
         String[] groupArr = new String[groupusers.size()];
         int i = 0;

         while(groups.hasMoreElements()) {
            groupArr[i++] = (String) groups.nextElement();
         }

         return groupArr;
      }
   }

   /**
    * Set the permissions for a resource.
    * @param resource the specified resource name.
    * @param perm the specified permission.
    */
   public void setPermission(String resource, Permission perm) {
      resmap.put(resource, perm);

      try {
         save();
      }
      catch(Exception ex) {
	 SreeLog.print(ex);
      }
   }

   /**
    * Get the permissions for a resource.
    * @param resource the specified resource name.
    * @return the permission for the specified resource.
    */
   public Permission getPermission(String resource) {
      return resource == null ? null : (Permission) resmap.get(resource);
   }

   /**
    * Add a user.
    * @param user the specified user name.
    */
   public void addUser(String user) {
      synchronized(passwdmap) {
         if(passwdmap.get(user) == null) {
            setUserPassword(user, "");
         }
      }
   }

   /**
    * Set the password for the user.
    * @param user the specified user name.
    * @param password the specified password.
    */
   public void setUserPassword(String user, String password) {
      passwdmap.put(user, DefaultUserMgr.hash(password));
   }

   /**
    * Remove the name from a hashtable with array values.
    */
   private void remove(Hashtable map, String name) {
      synchronized(map) {
         Enumeration enu = map.keys();

         while(enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            Object[] arr = (Object[]) map.get(key);

            for(int i = 0; i < arr.length; i++) {
               if(arr[i].equals(name)) {
                  Object[] arr2 = new Object[arr.length - 1];

                  System.arraycopy(arr, 0, arr2, 0, i);
                  System.arraycopy(arr, i + 1, arr2, i, arr2.length - i);
                  map.put(key, arr2);
                  break;
               }
            }

         }
      }
   }

   /**
    * Remove a user.
    * @param user the specified user name.
    */
   public void removeUser(String user) {
      synchronized(getClass()) {
         passwdmap.remove(user);

	 // remove user from group
	 remove(groupusers, user);

	 // remove permission (user)
         Enumeration enu = resmap.elements();

         while(enu.hasMoreElements()) {
            ((Permission) enu.nextElement()).removeUser(user);
         }
      }
   }

   /**
    * Remove a group.
    * @param group the specified group name.
    */
   public void removeGroup(String group) {
      synchronized(getClass()) {
         groupusers.remove(group);

	 // remove permission (group)
         Enumeration enu = resmap.elements();

         while(enu.hasMoreElements()) {
            ((Permission) enu.nextElement()).removeGroup(group);
         }
      }
   }

   /**
    * Get all the users in a group.
    * @param group the specified group name.
    * @return array of user names.
    */
   public Object[] getGroupUsers(String group) {
      Object[] users = null;

      users = (Object[]) groupusers.get(group);

      return users;
   }

   /**
    * Set the users for a group.
    * @param group the specified group name.
    * @param users user array.
    */
   public void setGroupUsers(String group, Object[] users) {
      groupusers.put(group, users);
   }

   /**
    * Add a group.
    * @param group the specified group name.
    */
   public void addGroup(String group) {
      groupusers.put(group, new String[0]);
   }

   /**
    * Get all the users.
    * @return a user enumeration.
    */
   public Enumeration getAllUsers() {
      return passwdmap.keys();
   }

   /**
    * Get all the groups.
    * @return a group enumeration.
    */
   public Enumeration getAllGroups() {
      return groupusers.keys();
   }

   /**
    * Get the default users.
    */
   public Object[] getDefaultUsers() {
      return defUsers;
   }

   /**
    * Get the default groups.
    */
   public Object[] getDefaultGroups() {
      return defGroups;
   }

   /**
    * Set the default users.
    */
   public void setDefaultUsers(Object[] users) {
      defUsers = users;
   }

   /**
    * Set the default groups.
    */
   public void setDefaultGroups(Object[] groups) {
      defGroups = groups;
   }

   /**
    * Indicate whether to use the default permission for the replet.
    * @param resource the resource name.
    * @param useDefault true to indicate to use the default permission.
    */
   public void setUseDefault(String resource, boolean useDefault) {
      defmap.put(resource, new Boolean(useDefault));
   }

   /**
    * Check if currently using default permission.
    */
   public boolean isUseDefault(String resource) {
      Boolean val = (Boolean) defmap.get(resource);

      return val != null && val.booleanValue();
   }

   /**
    * Save all the security info.
    */
   public void save() throws IOException {
      synchronized(getClass()) {
         // save the user info
	 String fname= SreeEnv.getPath(
	    "security.password.file", "passwd.properties");
         PrintWriter writer = new PrintWriter(new FileOutputStream(fname));

	 Enumeration passwds = passwdmap.keys();

	 while(passwds.hasMoreElements()) {
	    String user = (String) passwds.nextElement();
	    String password = (String) passwdmap.get(user);
	    writer.println("password." + user + "=" + password);
         }

	 Enumeration groups = groupusers.keys();

	 while(groups.hasMoreElements()) {
	    String group = (String) groups.nextElement();
	    Object[] users = (Object[]) groupusers.get(group);
	    writer.print("group." + group + "=");

	    for(int i = 0; i < users.length; i++) {
	       writer.print((i > 0 ? "," : "") + users[i]);
            }

	    writer.println("");
         }

         writer.close();

	 // save the default user/group, permissions
	 fname = SreeEnv.getPath("security.acl.file", "acl.properties");
         writer = new PrintWriter(new FileOutputStream(fname));

	 if(defUsers != null) {
            writer.print("default.users=");

	    for(int i = 0; i < defUsers.length; i++) {
	       writer.print((i > 0 ? "," : "") + defUsers[i]);
            }

	    writer.println("");
         }

	 if(defGroups != null) {
            writer.print("default.groups=");

	    for(int i = 0; i < defGroups.length; i++) {
	       writer.print((i > 0 ? "," : "") + defGroups[i]);
            }

	    writer.println("");
         }

	 Enumeration names = resmap.keys();

	 // for replet specific perms
	 for(int count = 0; names.hasMoreElements(); ) {
	    String name = (String) names.nextElement();
	    Permission perm = (Permission) resmap.get(name);

	    if(isUseDefault(name) || perm == null) {
	       continue;
            }

	    count++;

	    writer.println("replet." + count + ".name=" + name);
	    String[] arr = perm.getReadUsers();

	    if(arr != null) {
	       writer.println("replet." + count + ".users=" + toString(arr));
            }

	    // write
	    arr = perm.getWriteUsers();

	    if(arr != null) {
	       writer.println("replet." + count + ".w.users=" + toString(arr));
            }

	    // delete
	    arr = perm.getDeleteUsers();

	    if(arr != null) {
	       writer.println("replet." + count + ".d.users=" + toString(arr));
            }

	    arr = perm.getReadGroups();

	    if(arr != null) {
	       writer.println("replet." + count + ".groups=" + toString(arr));
            }

	    // write
	    arr = perm.getWriteGroups();

	    if(arr != null) {
	       writer.println("replet." + count +
			      ".w.groups=" + toString(arr));
            }

	    // delete
	    arr = perm.getDeleteGroups();

	    if(arr != null) {
	       writer.println("replet." + count +
			      ".d.groups=" + toString(arr));
            }
         }

         writer.close();
      }
   }

   static String toString(Object[] arr) {
      StringBuffer str = new StringBuffer();

      for(int i = 0; i < arr.length; i++) {
         str.append((i > 0 ? "," : "") + arr[i]);
      }

      return str.toString();
   }
   
   static Object[] defUsers = null;
   static Object[] defGroups = null;
   static Hashtable defmap = new Hashtable();
   // resource/permission mapping
   static Hashtable resmap = new Hashtable();
   static Hashtable passwdmap = new Hashtable();
   static Hashtable groupusers = new Hashtable();
   static boolean inited;
   Permission defPerm = new Permission(); // default permition
}
