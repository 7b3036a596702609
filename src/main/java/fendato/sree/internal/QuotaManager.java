package fendato.sree.internal;

import fendato.report.ReportLog;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.security.Group;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityProvider;
import fendato.sree.security.User;
import fendato.uql.util.XQuotaManager;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataChangeListenerManager;
import fendato.util.DataSpace;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * QuotaManager is disk space quota file manager. A DataSpace is the
 * storage mechanism to load and save disk quota.
 * This is stored in the file given by 'sree.quota.path' (diskQuota.xml by
 * default). This class uses a ChangeListener registered with DataSpace to
 * detect changes done to disk quota outside the system.
 *
 * <p>format of diskQuota.xml:</p>
 *
 * <p><pre>
 * &lt;quota&gt;
 *   &lt;version&gt;9.0&lt;/version&gt;
 *   &lt;default&gt;number&lt;/default&gt;
 *   &lt;groups&gt;
 *     &lt;group&gt;
 *       &lt;name&gt;groupname&lt;/name&gt;
 *       &lt;size&gt;number&lt;/size&gt;
 *     &lt;/group&gt;
 *       .
 *       .
 *       .
 *   &lt;/groups&gt;
 *   &lt;roles&gt;
 *     &lt;role&gt;
 *       &lt;name&gt;rolename&lt;/name&gt;
 *       &lt;size&gt;number&lt;/size&gt;
 *     &lt;/role&gt;
 *       .
 *       .
 *       .
 *   &lt;/roles&gt;
 * &lt;/quota&gt;
 * </pre></p>
 */
public class QuotaManager implements XQuotaManager {
   /**
    * Constructor
    */
   private QuotaManager() {
      // load quota information
      refresh();
   }

   /**
    * Get the security provider.
    */
   private SecurityProvider getProvider() {
      // Any failure to reach the provider is logged and reported as null; callers treat null as
      // "no quota enforcement".
      try {
         return SecurityEngine.getSecurity().getSecurityProvider();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         return null;
      }
   }
   /**
    * Retrieve an instance of this class. If the instance is not found,
    * a new instance is created.
    */
   public static synchronized QuotaManager getManager() {
      // One manager per key from KeyRing; the method is synchronized so two callers cannot create
      // rival instances for the same key.
      ReportKey key = KeyRing.getKey();
      QuotaManager manager = (QuotaManager) managers.get(key);
      
      if(manager == null) {
         manager = new QuotaManager();
         managers.put(key, manager);
      }

      return manager;
   }

   /**
    * Get the default quota size (MB).
    */
   public int getDefaultQuota() {
      return defaultQuota;
   }

   /**
    * Get the quota size (MB) for specified group.
    * @param name group name.
    * @return quota size (MB).
    */
   public int getGroupQuota(String name) {
      // -1 means no quota, returned when the group is absent, its size is empty, or the stored
      // text is not a number.
      int size = -1;

      try {
         String tmpSize = (String) groupsmap.get(name);

         if(tmpSize != null && tmpSize.length() != 0) {
            size = Integer.parseInt(tmpSize);
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return size;
   }

   /**
    * Get a list of all groups with quotas.
    */
   public String[] getGroups() {
      Set keys = groupsmap.keySet();

      String[] groups = new String[keys.size()];

      keys.toArray(groups);

      return groups;
   }

   /**
    * Get the quota size (MB) for specified role.
    * @param name role name.
    * @return quota size (MB).
    */
   public int getRoleQuota(String name) {
      int size = -1;
      
      try {
         String tmpSize = (String) rolesmap.get(name);
         
         if(tmpSize != null && tmpSize.length() != 0) {
            size = Integer.parseInt(tmpSize);
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
      
      return size;
   }

   /**
    * Get a list of all roles with quotas.
    */
   public String[] getRoles() {
      Set keys = rolesmap.keySet();

      String[] roles = new String[keys.size()];
      keys.toArray(roles);

      return roles;
   }

   /**
    * Set the quota size (MB) for specified group.
    * @param name group name.
    * @param value quota size. If value is negative, quota is removed.
    */
   public boolean setGroupQuota(String name, int value) {
      if(name == null || name.length() == 0) {
         return false;
      }

      // A negative value deletes the entry rather than storing it, so a negative size is never
      // saved to the file.
      if(value < 0) {
         groupsmap.remove(name);
      }
      else {
         groupsmap.put(name, value + "");
      }

      saveQuota();

      return true;
   }

   /**
    * Set the quota size (MB) for specified role.
    * @param name role name.
    * @param value quota size. If value is negative, quota is removed.
    */
   public boolean setRoleQuota(String name, int value) {
      if(name == null || name.length() == 0) {
         return false;
      }
      
      if(value < 0) {
         rolesmap.remove(name);
      }
      else {
         rolesmap.put(name, value + "");
      }
      
      saveQuota();
      
      return true;
   }

   /**
    * Set the default quota size (MB).
    */
   public boolean setDefaultQuota(int value) {
      // Every negative value is normalized to -1, the "no default" marker used by getQuota.
      defaultQuota = value < 0 ? -1 : value;

      saveQuota();

      return true;
   }      

   /**
    * Check if can increase the disk usage of the specified
    * user by a specified value.
    * @param principal user to increase the usage size for.
    * @param value amount of size to increase by.
    * @return true if can increase, false otherwise.
    */
   public boolean canIncreaseUsage(Principal principal, long value) {
      // avoid unnecessary calculations
      if(principal == null || getProvider() == null || value <= 0) {
         return true;
      }

      if(!"true".equals(SreeEnv.getProperty("repository.enableDefaultQuota"))) {
         return true;
      }

      // Quotas are in MB; a result of 0 or less counts as unlimited.
      long quota = getQuota(principal);

      if(quota <= 0) {
         return true;
      }

      long usage = getUsage(principal);

      // Usage is in bytes, so the quota is scaled: a quota of 10 MB allows 10485760 bytes. The
      // product is long, so it cannot overflow for int quotas.
      return !((usage + value) > (quota * 1024 * 1024));
   }

   /**
    * Increase the disk usage of the specified user by a specified value.
    * @param principal user to increase the usage size for.
    * @param value amount of size to increase by.
    * @return true if can increase, false otherwise.
    */
   public boolean increaseUsage(Principal principal, long value) {
      if(principal == null || getProvider() == null) {
         return true;
      }

      // Unlike canIncreaseUsage, this ignores repository.enableDefaultQuota and enforces any
      // positive quota.
      long usage = getUsage(principal);
      long quota = getQuota(principal);

      if(quota > 0 && ((usage + value) > (quota * 1024 * 1024))) {
         return false;
      }

      UserEnv.setProperty(principal, "user.disk.usage", "" + (usage + value));
      return true;
   }

   /**
    * Decrease the quota usage after files have been removed.
    * @param principal the user for whom quota is decreased.
    * @param value the amount decreased.
    */
   public void decreaseUsage(Principal principal, long value) {
      if(principal == null || getProvider() == null) {
         return;
      }

      long usage = getUsage(principal);
      
      // Clamped at zero: usage 100 decreased by 150 gives 0, not -50.
      usage = (usage >= value) ? usage - value : 0;
      UserEnv.setProperty(principal, "user.disk.usage", "" + usage);
   }

   /**
    * Refresh disk quota information by reloading it.
    * Hold the 'this' lock to make sure the refresh happens when no
    * save is also in progress.
    */
   private synchronized void refresh() {
      // Fresh maps drop entries removed from the file. defaultQuota is not reset, so it keeps its
      // old value if the file is missing or unreadable.
      groupsmap = new HashMap();
      rolesmap = new HashMap();

      try {
         loadQuota();    // load and merge groups and roles
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }
   }

   /**
    * Load information from diskQuota.xml file.
    */
   private void loadQuota() throws Exception {
      DataSpace space = DataSpace.getDataSpace();
      InputStream input = null;
      String diskQuotaFile = getQuotaFilePath();

      // With no file there is nothing to watch, so the change listener is registered only once the
      // file exists.
      if(!space.exists(null, diskQuotaFile)) {
         return;
      }
      
      try {
         input = space.getInputStream(null, diskQuotaFile);
         dmgr.addChangeListener(space, null, diskQuotaFile, changeListener, 6);

         Element elem = Tool.parseXML(input).getDocumentElement();
         Element tmpNode = null;
         String size = null, name = null;

         tmpNode = Tool.getChildNodeByTagName(elem, "default");
         // A missing or non-numeric default throws here, before any group or role is read, leaving
         // both maps empty.
         defaultQuota = Integer.parseInt(Tool.getValue(tmpNode));

         NodeList grouplist = Tool.getChildNodesByTagName(
            Tool.getChildNodeByTagName(elem, "groups"), "group");
      
         for(int i = 0; i < grouplist.getLength(); i++) {
            tmpNode = (Element) grouplist.item(i);
            name = Tool.getValue(Tool.getChildNodeByTagName(tmpNode, "name"));
            size = Tool.getValue(Tool.getChildNodeByTagName(tmpNode, "size"));
            // Sizes are kept as raw text and parsed on each lookup, so a bad entry only affects
            // its own group.
            groupsmap.put(name, size);
         }

         NodeList rolelist = Tool.getChildNodesByTagName(
            Tool.getChildNodeByTagName(elem, "roles"), "role");
      
         for(int i = 0; i < rolelist.getLength(); i++) {
            tmpNode = (Element) rolelist.item(i);
            name = Tool.getValue(Tool.getChildNodeByTagName(tmpNode, "name"));
            size = Tool.getValue(Tool.getChildNodeByTagName(tmpNode, "size"));
            rolesmap.put(name, size);
         }
      }
      finally {
         space.releaseInputStream(input);
      }
   }

   /**
    * Save disk quota information to diskQuota.xml file.
    * Hold the 'this' lock to make sure the save happens when no
    * refresh is also in progress.
    */
   private synchronized void saveQuota() {
      DataSpace space = null;
      OutputStream output = null;
      String diskQuotaFile = null;
      
      try {
         space = DataSpace.getDataSpace();
         diskQuotaFile = getQuotaFilePath();
         // disable listener to prevent cyclic invocation of refresh()
         dmgr.removeChangeListener(space, null, diskQuotaFile,
                                   changeListener);
         output = space.getOutputStream(null, diskQuotaFile);
         PrintWriter out = new PrintWriter(
            new OutputStreamWriter(output, "UTF-8"));
         out.print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
         out.print("<quota>" + "\n");
         out.println("<version>"+ "9.0" +"</version>");
         out.println("<default>" + defaultQuota + "</default>");
      
         out.println("<groups>");
         Iterator groups = groupsmap.keySet().iterator();
         
         while(groups.hasNext()) {
            out.println("<group>");
            
            String group = (String) groups.next();
            // CDATA keeps names containing markup characters intact when the file is parsed back.
            out.println("<name><![CDATA[" + group + "]]></name>");
            out.println("<size><![CDATA[" + groupsmap.get(group) + 
               "]]></size>");
            out.println("</group>");
         }
         
         out.println("</groups>");

         out.println("<roles>");
         Iterator roles = rolesmap.keySet().iterator();
         
         while(roles.hasNext()) {
            out.println("<role>");
            
            String role = (String) roles.next();
            out.println("<name><![CDATA[" + role + "]]></name>");
            out.println("<size><![CDATA[" + rolesmap.get(role) + 
               "]]></size>");
            out.println("</role>");
         }
         
         out.println("</roles>");

         out.println("</quota>" + "\n");
         out.close();
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }
      finally {
         // Runs even if writing failed, so the listener is always restored; the file's new
         // timestamp is passed as its baseline.
         space.releaseOutputStream(output);

         // enable listener
         long diskQuotaTimestamp = space.getLastModified(null, diskQuotaFile);
         dmgr.addChangeListener(space, null, diskQuotaFile, changeListener, 6,
            diskQuotaTimestamp);
      }
   }

   /**
    * Get the quota file path.
    */
   private String getQuotaFilePath() {
      return SreeEnv.getProperty("sree.quota.path", "diskQuota.xml");
   }

   /**
    * Get disk usage for a user.
    */
   public long getUsage(Principal principal) {
      long usage = 0;

      try {
         usage = Long.parseLong(
            (String) UserEnv.getProperty(principal, "user.disk.usage", "0"));
      }
      catch(NumberFormatException nfe) {
         ReportLog.print(nfe, ReportLog.ERROR);
      }

      return usage;
   }

   /**
    * Get largest quota value from user, groups and roles in which
    * the user belongs to.
    */
   public long getQuota(Principal principal) {
      if(getProvider() == null) {
         return Long.MAX_VALUE;
      }

      // Assumes the provider knows this principal and that principal is not null; callers in this
      // class check null first.
      String user = principal.getName();
      User uobj = getProvider().getUser(user);
      String[] groups = uobj.getGroups();
      String[] roles = uobj.getRoles();
      int quota = -1;

      if(groups != null) {
         quota = getQuotaFromGroups(groups, quota);
      }

      if(roles != null) {
         quota = getQuotaFromRoles(roles, quota);
      }

      // use the larger of the group/role quota and the default quota size
      return Math.max(quota, defaultQuota);
   }

   /**
    * Get largest quota values from groups and recursively search through
    * subgroups.
    * @param groups groups to check.
    * @param quota current quota value.
    * @return maximum quota value from query.
    */
   private int getQuotaFromGroups(String[] groups, int quota) {
      if(getProvider() == null) {
         return Integer.MAX_VALUE;
      }

      for(int i = 0; i < groups.length; i++) {
         String group = groups[i];
         Group gobj = getProvider().getGroup(group);
         int tmpQuota;

         // Subgroups and the group's roles are searched before the group itself; since only the
         // maximum is kept, order does not change the result.
         String[] subgroups = gobj.getGroups();

         if(subgroups != null) {
            quota = getQuotaFromGroups(subgroups, quota);
         }

         String[] roles = gobj.getRoles();

         if(roles != null) {
            quota = getQuotaFromRoles(roles, quota);
         }

         tmpQuota = getGroupQuota(group);

         if(quota < tmpQuota) {
            quota = tmpQuota;
         }
      }

      return quota;
   }

   /**
    * Get largest quota values from roles and recursively search through
    * subroles.
    * @param roles roles to check.
    * @param quota current quota value.
    * @return maximum quota value from query.
    */
   private int getQuotaFromRoles(String[] roles, int quota) {
      if(getProvider() == null) {
         return Integer.MAX_VALUE;
      }

      for(int i = 0; i < roles.length; i++) {
         String role = roles[i];
         String[] subroles = getProvider().getRole(role).getRoles();
         int tmpQuota;
         
         if(subroles != null) {
            quota = getQuotaFromRoles(subroles, quota);
         }
         
         tmpQuota = getRoleQuota(role);
         
         if(quota < tmpQuota) {
            quota = tmpQuota;
         }
      }

      return quota;
   }

   /**
    * On data change, refresh disk quota to get the new values.
    */
   private DataChangeListener changeListener = new DataChangeListener() {
         public void dataChanged(DataChangeEvent e) {
            ReportLog.print(e.toString(), ReportLog.TRACE);     
            refresh();
         }
      };

   private static Map managers = new HashMap();

   private Map rolesmap = null;
   private Map groupsmap = null;
   private int defaultQuota = -1;
   private DataChangeListenerManager dmgr = new DataChangeListenerManager();
}
