/*
 * Serves the security administration pages and their AJAX calls. process cuts a prefix from the op
 * parameter and sends the request to a handler for one of these jobs: choosing and configuring the
 * security provider, changing a password, editing users, groups and roles, editing path
 * permissions, or browsing and deleting entries of the data and asset object tree. Handlers read
 * request parameters or an XML body, work through the shared provider field, and answer with
 * showPage or writeAJAXResult, while process's catch reports any failure. Identity edits pass
 * through setIdentityInfo and syncIdentity, which keep membership lists, dashboards, schedules,
 * quotas and repositories in step with renames and deletions. propertyChange, which the
 * constructor registers on the controller itself, refreshes provider, and a lazily built
 * BindingTreeModel backs the inner folder and action entry classes.
 */
package fendato.sree.adm;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.DesignSession;
import fendato.report.internal.binding.BindingTreeModel;
import fendato.report.internal.binding.BindingTreeModel.AssetData;
import fendato.report.internal.binding.BindingTreeModel.AssetFolder;
import fendato.report.internal.binding.BindingTreeModel.DataSourceFolder;
import fendato.report.internal.binding.BindingTreeModel.Entry;
import fendato.report.internal.binding.BindingTreeModel.Folder;
import fendato.report.internal.binding.BindingTreeModel.LogicalModelEntry;
import fendato.report.internal.binding.BindingTreeModel.QueryEntry;
import fendato.report.internal.binding.BindingTreeModel.QueryFolder;
import fendato.report.internal.binding.BindingTreeModel.ReportFolder;
import fendato.report.internal.binding.BindingTreeModel.RootFolder;
import fendato.sree.ClientInfo;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.QuotaManager;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SourceEntry;
import fendato.sree.internal.XMLContainer;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.EditableAuthenticationProvider;
import fendato.sree.security.FSGroup;
import fendato.sree.security.FSRole;
import fendato.sree.security.FSUser;
import fendato.sree.security.Group;
import fendato.sree.security.IdentityInfo;
import fendato.sree.security.Permission;
import fendato.sree.security.Role;
import fendato.sree.security.SRSecurityException;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityProvider;
import fendato.sree.security.User;
import fendato.sree.security.ldap.ADSecurityProvider;
import fendato.sree.security.ldap.GenericLdapSecurityProvider;
import fendato.sree.security.ldap.IPlanetSecurityProvider;
import fendato.sree.security.ldap.LdapAuthenticationProvider;
import fendato.sree.security.ldap.LdapAuthorizationProvider;
import fendato.sree.security.ldap.LdapSecurityProvider;
import fendato.sree.web.dashboard.DashboardManager;
import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.uql.XDataSource;
import fendato.uql.XFactory;
import fendato.uql.XPrincipal;
import fendato.uql.XRepository;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.service.XEngine;
import fendato.uql.util.AbstractIdentity;
import fendato.uql.util.DefaultIdentity;
import fendato.uql.util.Identity;
import fendato.uql.util.IdentityNode;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.beans.PropertyChangeEvent;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Component for showing dynamic content of Security Manager.
 */
class SecurityController extends AdmHandler {
   /**
    * Put the security part of a page into its dictionary: SECURITY when a
    * security provider is set, and the users and roles that may read, write
    * and delete (read_sel_users, read_sel_roles, write_sel_users ...; names
    * joined by '^'), from a permission, or if it is null from the request
    * (what the page selected already).
    */
   public static void setSecurityParameters(HttpServletRequest req, Hashtable dict,
                                            Permission perm)
   {
      // Nothing is added to dict when there is no security provider or looking it up throws, so
      // SECURITY stays absent in both cases.
      try {
         if(SecurityEngine.getSecurity().getSecurityProvider() == null) {
            return;
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         return;
      }

      dict.put("SECURITY", "security");
      // The six arrays follow PERMISSION_KEYS order (read users, read roles, write users, write
      // roles, delete users, delete roles), so index i pairs each key with its list; a null perm
      // makes the loop copy the request values instead.
      String[][] lists = perm == null ? null : new String[][] {
         perm.getReadUsers(), perm.getReadRoles(), perm.getWriteUsers(),
         perm.getWriteRoles(), perm.getDeleteUsers(), perm.getDeleteRoles()};

      for(int i = 0; i < PERMISSION_KEYS.length; i++) {
         // With a permission whose read users are {"alice","bob"}, read_sel_users becomes
         // "alice^bob"; without a permission the raw request value is copied unchanged.
         String val = lists == null ? req.getParameter(PERMISSION_KEYS[i]) :
            lists[i] == null ? null : Tool.arrayToString(lists[i], "^");

         // A missing value removes the key, so a value left in dict by an earlier fill does not
         // survive.
         if(val == null) {
            dict.remove(PERMISSION_KEYS[i]);
         }
         else {
            dict.put(PERMISSION_KEYS[i], val);
         }
      }
   }

   /**
    * Get the permission a page sent: the users and roles of its
    * read_sel_users, read_sel_roles, write_sel_users ... parameters (names
    * joined by '^').
    */
   public static Permission getPermission(HttpServletRequest req) {
      // One slot per PERMISSION_KEYS entry; the setters below read slots 0 to 5 in that key order.
      String[][] lists = new String[PERMISSION_KEYS.length][];

      for(int i = 0; i < lists.length; i++) {
         String val = req.getParameter(PERMISSION_KEYS[i]);
         // A missing or empty parameter gives an empty array rather than null, so every setter
         // receives an array; "a^b" splits to {"a","b"}.
         lists[i] = val == null || val.length() == 0 ? new String[0] :
            Tool.split(val, '^');
      }

      // Only user and role lists are filled here; the group lists of the new Permission are left
      // as its constructor makes them.
      Permission perm = new Permission();
      perm.setReadUsers(lists[0]);
      perm.setReadRoles(lists[1]);
      perm.setWriteUsers(lists[2]);
      perm.setWriteRoles(lists[3]);
      perm.setDeleteUsers(lists[4]);
      perm.setDeleteRoles(lists[5]);
      return perm;
   }

   /**
    * Create a component of this class.
    */
   public SecurityController() {
      try {
         // If the engine throws, provider stays null and process shows the no-security page for
         // every operation that needs a provider.
         provider = SecurityEngine.getSecurity().getSecurityProvider();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      // The controller listens to its own property changes, so the firePropertyChange calls in the
      // security "edit" action reach propertyChange and reload provider.
      this.addPropertyChangeListener(this);
   }

   /**
    * Process a specified page with output HTML data.  Page request might be
    * latched through a request parameter, "op". It can be one of the
    * following values:
    * <ul>
    * <li> security
    * <li> password
    * <li> objectsTab
    * <li> objectsTree
    * </ul>
    * @param req servlet request.
    * @param res servlet response.
    */
   public void process(HttpServletRequest req, HttpServletResponse res) {
      Hashtable results = new Hashtable();
      // The servlet path comes from replet.adm.servlet when set, otherwise from the request URI;
      // it is kept in uri and passed to pages as SERVLET.
      uri = SreeEnv.getProperty("replet.adm.servlet", req.getRequestURI());
      results.put("SERVLET", uri);
      // The op value carries a 9-character prefix that is dropped, e.g. "security_password"
      // becomes "password"; a missing op, or one shorter than 9 characters, throws before the try
      // block and so is not handled by the catch below.
      String op = req.getParameter("op").substring(9);

      try {
         // The security and password pages work without a provider, because one selects a provider
         // and the other can authenticate without one; every later branch needs provider.
         if(op.equals("security")) {
            processSecurityPage(req, res, results);
         }
         else if(op.equals("password")) {
            processPassword(req, res, results);
         }
         else if(provider == null) {
            showNoSecurity(res, results);
         }
         else {
            // This chain and the one below are tested separately, but their op values are all
            // different, so at most one branch runs, and an unknown op writes nothing.
            if("objectsTab".equals(op)) {
               // Refreshing first makes the tab show data sources and assets changed since the
               // model was built.
               getBindingTreeModel().refresh();
               showPage("/fendato/sree/adm/markup/objects_tab.html", res, results);
            }
            else if("objectsTree".equals(op)) {
               processObjectsTree(req, res, results);
            }
            else if("deleteTreeNode".equals(op)) {
               deleteTreeNode(req, res, results);
            }

            if("editPermission".equals(op)) {
               processPermissionPage(res, req, results);
            }
            else if("usersTab".equals(op)) {
               // noneEditable marks a provider that offers no editable authentication view, so
               // users, groups and roles cannot be changed through it.
               if(SUtil.getEditableAuthenticationProvider(provider) == null) {
                  results.put("SecurityProvider", "noneEditable");
               }

               showPage("/fendato/sree/adm/markup/edit_security.html", res, results);
            }
            else if("identity".equals(op)) {
               processIdentityPage(res, req, results);
            }
         }
      }
      catch(Exception ex) {
         // Any failure is logged, then reported as an AJAX result for script requests or as an
         // HTML error page otherwise.
         SreeLog.print(ex, SreeLog.ERROR);

         if(isAJAXRequest(req)) {
            writeAJAXResult(ex, res);
         }
         else {
            HTMLUtil.showError(ex.getMessage(), res);
         }
      }
   }

   private void processIdentityPage(HttpServletResponse res,
      HttpServletRequest req, Hashtable results) throws Exception
   {
      // Without action the edit page itself is rendered; every other action is an AJAX call that
      // reads parameters or an XML body.
      String action = req.getParameter("action");

      if(action == null) {
         int type = Integer.parseInt(req.getParameter("type"));
         results.put("type", type + "");
         // The name is decoded and then encoded again, so the page always receives it in
         // byteEncode form whatever form arrived.
         results.put("name", Tool.byteEncode(Tool.byteDecode(req.getParameter("name"))));
         // locale.available holds locale codes separated by ':'; each code's display text comes
         // from the locale properties and is null when missing, so both arrays keep the same
         // length.
         String[] locales = Tool.split(SreeEnv.getProperty("locale.available", ""), ":");
         Properties langProp = SUtil.loadLocaleProperties();
         String[] text_keys = new String[locales.length];

         for(int i = 0; i < locales.length; i++) {
            text_keys[i] = langProp.getProperty(locales[i]);
         }

         results.put("locales", locales);
         results.put("locales.text", text_keys);

         showPage("/fendato/sree/adm/markup/edit_identity.html", res, results);
      }
      // get real sub identities
      else if("getSubIdentities".equals(action)) {
         // The XML body describes the parent node whose children are wanted.
         IdentityNode node = new IdentityNode();
         Element elem = Tool.parseXML(req.getInputStream()).getDocumentElement();

         node.parseXML(elem);

         String nameFilter = Tool.byteDecode(req.getParameter("userFilter"));
         String groupFilter = Tool.byteDecode(req.getParameter("groupFilter"));
         String roleFilter = Tool.byteDecode(req.getParameter("roleFilter"));
         // Each hide flag is true when its parameter is absent, so the client sends a parameter
         // only for the kinds it wants shown.
         boolean hideUsers = req.getParameter("hideUsers") == null;
         boolean hideGroups = req.getParameter("hideGroups") == null;
         boolean hideRoles = req.getParameter("hideRoles") == null;

         SecurityEngine security = SecurityEngine.getSecurity();
         IdentityNode[] allnodes =
            security.getSubIdentities(node, nameFilter, groupFilter, roleFilter, hideUsers, hideGroups, hideRoles);

         // em.user.max caps the nodes returned and defaults to 1000; with 1500 matches count is
         // 1000, and actualCount 1500 against currentCount 1000 shows the client the list was cut.
         int max = Integer.parseInt(SreeEnv.getProperty("em.user.max", "1000"));
         int count = allnodes.length > max ? max : allnodes.length;
         IdentityNode[] nodes = new IdentityNode[count];

         for(int i = 0; i < nodes.length; i++) {
            IdentityNode nd = allnodes[i];

            // roles (type 2) and groups (type 1) are folders if they have children
            if(roleFilter == null && nd.getType() == Identity.ROLE ||
               groupFilter == null && nd.getType() == Identity.GROUP){
               // Each role or group costs one extra lookup with the same filters to decide whether
               // it is shown as expandable; the lookup is skipped when that kind's filter is set,
               // leaving the folder flag as parsed.
               IdentityNode[] kids =
                   security.getSubIdentities(nd, nameFilter, groupFilter, roleFilter, hideUsers, hideGroups, hideRoles);
               nd.setFolder(kids.length > 0);
            }

            nodes[i] = nd;
         }

         Properties prop = new Properties();
         prop.setProperty("actualCount", allnodes.length + "");
         prop.setProperty("currentCount", nodes.length + "");
         writeAJAXResult(nodes, prop, res);
      }
      else if("createIdentity".equals(action)) {
         // A new identity is created at once under a generated free name, and that name and type
         // are returned so the client can address the new record.
         int type = Integer.parseInt(req.getParameter("type"));
         Identity identity = createIdentity(SUtil.getEditableAuthenticationProvider(provider), type);

         XMLContainer container = new XMLContainer();
         container.put("name", identity.getName());
         container.put("type", identity.getType() + "");

         writeAJAXResult(container, res);
      }
      else if("getIdentityInfo".equals(action)) {
         XMLContainer container = createContainer(req);
         String name = (String)container.get("name");
         int type = Integer.parseInt((String) container.get("type"));
         IdentityInfo identity = getIdentityInfo(name, type);
         // Encoding makes the identity info byte-encode its strings in the XML written back.
         identity.setEncoding(true);

         writeAJAXResult(identity, res);
      }
      else if("setIdentityInfo".equals(action)) {
         Element elem = Tool.parseXML(req.getInputStream()).getDocumentElement();
         // oldName is the name before editing; a different name in newInfo means a rename, and
         // both names are handed on to setIdentityInfo.
         String oldName = Tool.byteDecode(Tool.getValue(Tool.getChildNodeByTagName(elem,
            "oldName")));
         elem = Tool.getChildNodeByTagName(elem, "identityInfo");
         IdentityInfo newInfo = new IdentityInfo();
         newInfo.setEncoding(true);
         newInfo.parseXML(elem);

         // type 2: role
         if(newInfo.getType() == Identity.ROLE) {
            String name = newInfo.getName();
            // The two built-in roles are refused by the new name, so neither can be edited here
            // and no other role can be renamed to either of them.
            if(name.equals("Administrator") || name.equals("Everyone")) {
               String msg = catalog.getString("em.securityEditEmbeddedRole.invalid");
               writeAJAXResult(msg, res);
               return;
            }
         }

         // type 0: user
         if(newInfo.getType() == Identity.USER &&
            isLastAdministrator(oldName))
         {
            // isAdmin stays true only when the edited user is the last administrator and none of
            // its new roles is an administrator role and none of its member entries is an
            // administrator group; the save is then refused so one administrator always remains.
            boolean isAdmin = true;

            for(int i = 0; i < newInfo.getRoles().length; i++) {
               if(SecurityEngine.isAdministrator(newInfo.getRoles()[i])) {
                  isAdmin = false;
                  break;
               }
            }

            for(int i = 0; isAdmin && i < newInfo.getMembers().length; i++) {
               if(SecurityEngine.isAdministratorGroup(newInfo.getMembers()[i][1])) {
                  isAdmin = false;
                  break;
               }
            }

            if(isAdmin) {
               String msg = catalog.getString("em.security.lastAdmin");
               writeAJAXResult(msg, res);
               return;
            }
         }

         // The duplicate check runs only when the name changes; types 0, 1 and 2 select users,
         // groups and roles, and any other type compares against an empty list.
         if(!newInfo.getName().equals(oldName)) {
            // check name, for both add & edit mode
            String[] names = new String[0];

            switch(newInfo.getType()) {
            case 0:
               names = provider.getUsers();
               break;
            case 1:
               names = provider.getGroups();
               break;
            case 2:
               names = provider.getRoles();
               break;
            }

            if(SUtil.contains(names, newInfo.getName(), true)) {
               String msg = catalog.getString("common.composition.duplicateName");
               writeAJAXResult(msg, res);
               return;
            }
         }

         // Reaching this call means all checks passed; a null AJAX result tells the client the
         // save worked.
         setIdentityInfo(oldName, newInfo);

         writeAJAXResult(null, res);
      }
      else if("deleteIdentity".equals(action)) {
         Element elem = Tool.parseXML(req.getInputStream()).getDocumentElement();
         NodeList entries = Tool.getChildNodesByTagName(elem, "node");
         // Errors are collected per node, so one failed deletion does not stop the rest; all
         // messages go back together, one per line.
         StringBuffer sbuf = new StringBuffer();

         for(int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            IdentityNode node = new IdentityNode();
            node.parseXML(entry);

            String oname = node.getName();
            int type = node.getType();

            try {
               EditableAuthenticationProvider eprovider = 
                  SUtil.getEditableAuthenticationProvider(provider);

               // The last administrator is skipped with a message instead of being deleted.
               if(type == Identity.USER && isLastAdministrator(oname)) {
                  sbuf.append(Catalog.getCatalog().
                              getString("em.security.lastAdmin") + "\n");
               }
               else {
                  // A null old name makes syncIdentity delete the identity together with its
                  // dashboards, schedules, quotas and stored data.
                  syncIdentity(eprovider, new DefaultIdentity(oname, type),
                          null);
               }
            }
            catch(Exception ex) {
               sbuf.append(ex.getMessage() + "\n");
            }
         }

         if(sbuf.length() > 0) {
            writeAJAXResult(sbuf.toString(), res);
         }
         else {
            writeAJAXResult(null, res);
         }
      }
   }

   /**
    * Rename identity and delete stuff associated to that identity.
    */
   private void syncIdentity(EditableAuthenticationProvider eprovider,
                               Identity identity, String oname)
      throws Exception
   {
      String name = identity.getName();
      int type = identity.getType();
      DashboardManager manager = DashboardManager.getManager();
      ScheduleManager manager2 = ScheduleManager.getScheduleManager();

      DefaultIdentity nidentity = new DefaultIdentity(name, type);
      // oname null means deletion; an equal name means an update in place; a different name means
      // a rename from oname to the identity's name.
      DefaultIdentity oidentity = oname == null ? null :
         new DefaultIdentity(oname, type);

      // On deletion the dashboard list is cleared and the schedule manager told; on rename the
      // schedules and dashboards move to the new name and the old dashboard entry is cleared.
      if(oname == null) {
         manager.setDashboards(nidentity, null);
         manager2.identityRemoved(identity);
      }
      // rename
      else if(!name.equals(oname)) {
         manager2.identityRenamed(oname, identity);

         // change the dashboard
         manager.setDashboards(nidentity, manager.getDashboards(oidentity));

         // remove all dashboard name from old identity
         manager.setDashboards(oidentity, null);
      }

      // Dashboard changes are saved before the provider is touched, so they persist even if a
      // later step throws.
      manager.save();

      QuotaManager quotaManager = QuotaManager.getManager();

      // Users have repository, replet and dashboard data keyed by name; groups and roles have
      // quotas instead.
      if(identity.getType() == Identity.USER) {
         AssetRepository rep = AssetUtil.getAssetRepository(false);

         if(oname == null) {
            // remove replets
            RepletRegistry.removeUser(name);

            // remove in asset repository
            rep.removeUser(name);

            // remove dashboards
            DashboardRegistry.clear(name);

            // The provider record is removed last, after the data keyed by the user's name.
            eprovider.removeUser(name);
         }
         // rename
         else {
            // Stored data is renamed only when the name changed; setUser runs in both cases and
            // gets the old name so the provider can find the record.
            if(!name.equals(oname)) {
               rep.renameUser(oname, name);
               RepletRegistry.renameUser(oname, name);
               // remove dashboards
               DashboardRegistry.clear(oname);
            }

            eprovider.setUser(oname, (User) identity);
         }
      }
      else {
         if(oname == null) {
            if(type == Identity.GROUP) {
               // Deleting a group or role sets its quota to -1 before the provider removes it.
               quotaManager.setGroupQuota(name, -1);
               eprovider.removeGroup(name);
            }
            else {
               quotaManager.setRoleQuota(name, -1);
               eprovider.removeRole(name);
            }
         }
         else {
            // On rename the quota is copied to the new name and the old name's entry set to -1; a
            // group "sales" with quota 5 renamed to "east" leaves east at 5 and sales at -1.
            if(!name.equals(oname)) {
               // rename quota
               if(type == Identity.GROUP) {
                  quotaManager.setGroupQuota(name, quotaManager.getGroupQuota(oname));
                  quotaManager.setGroupQuota(oname, -1);
               }
               else {
                  quotaManager.setRoleQuota(name, quotaManager.getRoleQuota(oname));
                  quotaManager.setRoleQuota(oname, -1);
               }
            }

            // setGroup and setRole receive the old name so the provider can locate the stored
            // record under it.
            if(type == Identity.GROUP) {
               eprovider.setGroup(oname, (Group) identity);
            }
            else {
               eprovider.setRole(oname, (Role) identity);
            }
         }
      }
   }

   private boolean isLastAdministrator(String name) {
      // Returns false as soon as another administrator user exists; it returns true when name is
      // the only administrator and also when no user is an administrator at all.
      String[] users = provider.getUsers();

      for(int i = 0; i < users.length; i++) {
         User user = provider.getUser(users[i]);
         if(user.isAdministrator() && !name.equals(user.getName())) {
            return false;
         }
      }

      return true;
   }

   private void processPermissionPage(HttpServletResponse res,
      HttpServletRequest req, Hashtable results) throws Exception
   {
      String action = req.getParameter("action");

      // Without action the permission page is rendered, passing path, label and isLocal through
      // when present.
      if(action == null) {
         String path = req.getParameter("path");

         if(path != null) {
            results.put("path", path);
         }

         // The reserved path _query_default gets a fixed localized label instead of the label
         // parameter.
         String label = "_query_default".equals(path)
            ? catalog.getString("Query Default Permissions")
            : req.getParameter("label");

         if(label != null) {
            results.put("label", label);
         }

         String local = req.getParameter("isLocal");

         if(local != null) {
            results.put("isLocal", local);
         }

         showPage("/fendato/sree/adm/markup/edit_permission.html", res, results);
      }
      else if(action.equals("getPermission")) {
         XMLContainer container = createContainer(req);
         final String path = (String) container.get("path");
         final Permission permission = provider.getPermission(path);
         final String[][] data = getPermissionInfo(permission);
         // useParent tells the page that the path has no entries of its own; data is empty when
         // permission is null, so both cases give true.
         final boolean useParent = permission == null || data.length == 0;
         String used = SreeEnv.getProperty("security.datasource.everyone");
         // security.datasource.everyone counts as true while it has never been set.
         final boolean useEveryone = "true".equals(used) || used == null;

         // The reply carries the useParent, useEveryone and hasCompactPermission flags, then one
         // row per identity with three byte-encoded cells: type label, name and flags such as
         // "rw".
         writeAJAXResult(new XMLSerializable() {
            public void writeXML(PrintWriter writer) {
               writer.write("<xml>");
               writer.write("<useParent>" + useParent + "</useParent>");
               writer.write("<useEveryone>" + useEveryone + "</useEveryone>");
               writer.write("<hasCompactPermission>" + hasCompactPermission(path)
                               + "</hasCompactPermission>");

               for(int i = 0; i < data.length; i++) {
                  writer.write("<row>");
                  String[] rows = data[i];

                  for(int j = 0; j < rows.length; j++) {
                     writer.write("<cell><![CDATA[");
                     writer.write(Tool.byteEncode(rows[j]));
                     writer.write("]]></cell>");
                  }

                  writer.write("</row>");
               }

               writer.write("</xml>");
            }

            // This object is only written, never read back, so parsing does nothing.
            public void parseXML(Element tag) throws Exception {}
         }, res);
      }
      else if(action.equals("setPermission")) {
         Permission permission = null;
         Element elem = Tool.parseXML(req.getInputStream()).getDocumentElement();

         // The body holds path, useParent, useEveryone and row elements, each row holding cells in
         // the order getPermissionInfo writes them.
         String path = Tool.byteDecode(Tool.getValue(Tool.getChildNodeByTagName(elem,
            "path")));
         boolean useParent = "true".equalsIgnoreCase(
            Tool.getValue(Tool.getChildNodeByTagName(elem, "useParent")));
         boolean useEveryone = "true".equalsIgnoreCase(
            Tool.getValue(Tool.getChildNodeByTagName(elem, "useEveryone")));

         // The everyone flag is saved before the useParent test, so it is stored in both branches.
         SreeEnv.setProperty("security.datasource.everyone", useEveryone + "");
         SreeEnv.save();

         if(useParent) {
            // Removing the path's own entry makes the path fall back to its parent's permission.
            provider.removePermission(path);
            writeAJAXResult(null, res);

            return;
         }

         NodeList nl = Tool.getChildNodesByTagName(elem, "row");
         // The first row is not data and is skipped, so n rows give n-1 entries; each row's cells
         // fill columns 0 to 2 in order.
         String[][] data = new String[nl.getLength() - 1][3];

         for(int i = 1; i < nl.getLength(); i++) {
            Node row = nl.item(i);
            NodeList cells = Tool.getChildNodesByTagName((Element) row, "cell");

            for(int j = 0; j < cells.getLength(); j++) {
               Element cell = (Element) cells.item(j);
               data[i - 1][j] = Tool.byteDecode(Tool.getValue(cell));
            }
         }

         // A fresh Permission is built, so an identity not listed in the rows gets no right on
         // this path.
         permission = new Permission();
         setPermissionInfo(permission, data);
         provider.setPermission(path, permission);
         writeAJAXResult(null, res);
      }
   }

   private Identity createIdentity(EditableAuthenticationProvider eprovider,
      int type)
   {
      // The prefix sets the name pattern: user0, user1 and so on for users, likewise role0 and
      // group0.
      String prefix = "";

      if(type == Identity.USER) {
         prefix = "user";
      }
      else if(type == Identity.ROLE) {
         prefix = "role";
      }
      else if(type == Identity.GROUP) {
         prefix = "group";
      }
      else {
         throw new RuntimeException("Unsupported type found: " + type);
      }

      int count = 0;

      // Names are tried from 0 upward until the provider has none by that name; with user0 and
      // user1 taken, the new user is user2.
      while(true) {
         String name = prefix + count;
         Identity result;

         if(type == Identity.USER && eprovider.getUser(name) == null) {
            result = new FSUser(name);
            ((FSUser) result).setPassword(SUtil.hash(UUID.randomUUID().toString()));
            eprovider.addUser((User) result);
            return result;
         }
         else if(type == Identity.ROLE && eprovider.getRole(name) == null) {
            result = new FSRole(name);
            eprovider.addRole((Role) result);
            return result;
         }
         else if(type == Identity.GROUP && eprovider.getGroup(name) == null) {
            result = new FSGroup(name);
            eprovider.addGroup((Group) result);
            return result;
         }

         count++;
      }
   }

   private void setPermissionInfo(Permission permission,
                                  String[][] data) throws Exception
   {
      for(int i = 0; i < data.length; i++) {
         // Each row is {type label, name, flags}; the type is matched against catalog labels, and
         // a label other than User or Group is treated as a role.
         String name = data[i][1];
         String type = data[i][0];
         // 0: user, 1: group, 2: role
         int identity_type = Identity.USER;

         if(catalog.getString("User").equals(type)) {
            identity_type = Identity.USER;
         }
         else if(catalog.getString("Group").equals(type)) {
            identity_type = Identity.GROUP;

            // A group row throws when the provider does not support group permissions, so the
            // whole save fails before setPermission is reached.
            if(!provider.supportGroupPermission()) {
               throw new Exception(catalog.getString("em.common.security.groupPermission"));
            }
         }
         else {
            identity_type = Identity.ROLE;
         }

         // Flags are tested by letter, so "rd" grants read and delete but not write; a null cell
         // grants nothing.
         String perm = data[i][2] == null ? "" : data[i][2];
         boolean read = perm.indexOf('r') != -1;
         boolean write = perm.indexOf('w') != -1;
         boolean delete = perm.indexOf('d') != -1;

         // Each flag adds or removes the name in one of three lists of its kind; the permission
         // starts empty here, so names are only ever added.
         if(identity_type == 0) {
            permission.setReadUsers(checkPermissionChanged(
                                       permission.getReadUsers(), name, read));
            permission.setWriteUsers(checkPermissionChanged(
                                        permission.getWriteUsers(), name, write));
            permission.setDeleteUsers(checkPermissionChanged(
                                         permission.getDeleteUsers(), name, delete));
         }
         else if(identity_type == 2) {
            permission.setReadRoles(checkPermissionChanged(
                                       permission.getReadRoles(), name, read));
            permission.setWriteRoles(checkPermissionChanged(
                                        permission.getWriteRoles(), name, write));
            permission.setDeleteRoles(checkPermissionChanged(
                                         permission.getDeleteRoles(), name, delete));
         }
         else {
            permission.setReadGroups(checkPermissionChanged(
                                        permission.getReadGroups(), name, read));
            permission.setWriteGroups(checkPermissionChanged(
                                         permission.getWriteGroups(), name, write));
            permission.setDeleteGroups(checkPermissionChanged(
                                          permission.getDeleteGroups(), name, delete));
         }
      }
   }

   /**
    * Each map goes from identity name to its flag string.
    */
   private String[][] getPermissionInfo(Permission permission) {
      HashMap users = getPermissionMap(permission, Identity.USER);
      HashMap groups = getPermissionMap(permission, Identity.GROUP);
      HashMap roles = getPermissionMap(permission, Identity.ROLE);
      // There is one row per distinct name of each kind, so a user with read and delete rights is
      // a single row with flags "rd".
      String[][] result =
         new String[users.size() + roles.size() + groups.size()][3];
      int i = 0;
      Vector names = new Vector(users.keySet());
      String name;
      // Rows come out as users, then roles, then groups, each block sorted by name.
      Collections.sort(names);

      for(Iterator it = names.iterator(); it.hasNext();) {
         name = (String) it.next();
         result[i][0] = catalog.getString("User");
         result[i][1] = name;
         result[i][2] = (String) users.get(name);
         i++;
      }

      names = new Vector(roles.keySet());
      Collections.sort(names);

      for(Iterator it = names.iterator(); it.hasNext();) {
         name = (String) it.next();
         result[i][0] = catalog.getString("Role");
         result[i][1] = name;
         result[i][2] = (String) roles.get(name);
         i++;
      }

      names = new Vector(groups.keySet());
      Collections.sort(names);

      for(Iterator it = names.iterator(); it.hasNext();) {
         name = (String) it.next();
         result[i][0] = catalog.getString("Group");
         result[i][1] = name;
         result[i][2] = (String) groups.get(name);
         i++;
      }

      return result;
   }

   private void setIdentityInfo(String oname, IdentityInfo newInfo)
      throws Exception
   {
      // Changes go through the editable view of the provider, while current users and groups are
      // read from provider.
      EditableAuthenticationProvider eprovider = SUtil.getEditableAuthenticationProvider(provider);

      // find all parents
      String[] users = provider.getUsers();
      String[] groups = provider.getGroups();
      // A provider with no groups gives an empty array, so the group loops below do nothing.
      groups = groups == null ? new String[0] : groups;

      Identity newIdentity = newInfo.getIdentity();
      int type = newIdentity.getType();
      String nname = newIdentity.getName();

      // newSelMembers[][2] = { type, name };
      String[][] newSelMembers = newInfo.getMembers();

      // Members are split by type code: "0" entries are users and all others go to newMembersRG as
      // groups or roles.
      List newMembersU = new Vector();
      List newMembersRG = new Vector();

      for(int i = 0; i < newSelMembers.length; i++) {
         String name = newSelMembers[i][1];

         if(newSelMembers[i][0].equals("0")) {
            newMembersU.add(name);
         }
         else {
            newMembersRG.add(name);
         }
      }

      if(type == Identity.USER) {
         FSUser user = (FSUser) newIdentity;
         String[] newGroups = new String[newMembersRG.size()];
         // use List.toArray(E[])
         newMembersRG.toArray(newGroups);
         // For a user, the non-user members become its group list.
         user.setGroups(newGroups);

         // if password is changed, hash it
         String npasswd = user.getPassword();
         User oldUser = eprovider.getUser(oname);

         // The password is hashed only when it differs from the stored one; an unchanged value
         // equals the stored hash and is kept; when no old user is found no hashing happens here.
         if(oldUser != null && !npasswd.equals(((oldUser)).getPassword())) {
            user.setPassword(SUtil.hash(npasswd));
         }

         syncIdentity(eprovider, user, oname);
      }
      else if(type == Identity.GROUP) {
         FSGroup ngroup = (FSGroup) newIdentity;
         String[] newGroups = new String[newMembersRG.size()];
         newMembersRG.toArray(newGroups);

         // On rename the new name is dropped from the list walked below.
         if(!oname.equals(nname) && Arrays.asList(groups).contains(nname)) {
            groups = Tool.remove(groups, nname);
         }

         // add new groups of other groups
         for(int i = 0; i < newGroups.length; i++) {
            // Each member group is removed from the parent chain of the group under its old name
            // and of every ancestor, so a member group is not also kept above it.
            checkInheritGroups(newGroups[i], oname);
         }

         // add this new group to its parents
         for(int i = 0; i < groups.length; i++) {
            // current(old) selected groups of the group[i]
            FSGroup g = (FSGroup) provider.getGroup(groups[i]);

            // remove old group from its parent directly
            if(g != null && oname.equals(g.getName())) {
               // The edited group's own record keeps its stored parent list and is saved, renamed
               // if the name changed, through syncIdentity.
               ngroup.setGroups(g.getGroups());
               syncIdentity(eprovider, ngroup, oname);
            }
            else {
               // Any other group gains the edited group's name among its parents when it is listed
               // as a member and loses it when no longer listed; null means no change and nothing
               // is saved.
               String[] newGrp = getParents(g.getName(), g.getGroups(), nname,
                                            newMembersRG);

               if(newGrp != null) {
                  g.setGroups(newGrp);
                  eprovider.setGroup(g.getName(), g);
               }
            }
         }

         // add this group to its group members' attr
         for(int i = 0; i < users.length; i++) {
            // Users are handled the same way against the user members.
            FSUser user = (FSUser) provider.getUser(users[i]);
            String[] newGrp = getParents(user.getName(), user.getGroups(),
                                         nname, newMembersU);

            if(newGrp != null) {
               user.setGroups(newGrp);
               eprovider.setUser(user.getName(), user);
            }
         }
      }
      else if(type == Identity.ROLE) {
         FSRole nrole = (FSRole) newIdentity;
         // The roles a role inherits come from the role object itself, not from the member list.
         String[] newRoles = nrole.getRoles();

         // remove this role from new roles' inheriting
         for(int i = 0; i < newRoles.length; i++) {
            // The edited role's old name is removed from each inherited role's inheritance chain,
            // recursively.
            checkInheritRoles(oname, newRoles[i]);
         }

         // add this role to its parents
         for(int i = 0; i < groups.length; i++) {
            FSGroup g = (FSGroup) provider.getGroup(groups[i]);

            if(g != null) {
               // change inherit
               String[] newR = getParents(g.getName(), g.getRoles(), nname,
                                          newMembersRG);

               if(newR != null) {
                  // When the list changed and the name changed, the old name is removed too,
                  // leaving only the new one.
                  if(!oname.equals(nname)) {
                     newR = Tool.remove(newR, oname);
                  }

                  g.setRoles(newR);
                  eprovider.setGroup(g.getName(), g);
               }
            }
         }

         // add this role to its user members' attr
         for(int i = 0; i < users.length; i++) {
            FSUser user = (FSUser) provider.getUser(users[i]);
            // Users gain or lose the role by whether they are listed among the user members.
            String[] newR = getParents(user.getName(), user.getRoles(), nname,
                                       newMembersU);

            if(newR != null) {
               user.setRoles(newR);
               eprovider.setUser(user.getName(), user);
            }
         }

         // The role record is saved after all memberships; for groups the save happens inside the
         // loop instead.
         syncIdentity(eprovider, nrole, oname);
      }
   }

   private String[] getParents(String oname, String[] oParents,
                               String nname, List newMembers)
   {
      ArrayList newList = new ArrayList();

      for(int i = 0; i < oParents.length; i++) {
         newList.add(oParents[i]);
      }

      // wasParent asks whether nname is already in the list; isParent asks whether oname is now
      // listed as a member.
      boolean wasParent = newList.contains(nname);
      boolean isParent = newMembers.contains(oname);
      boolean changedP = wasParent != isParent;

      if(changedP && wasParent) {
         newList.remove(nname);
      }

      if(isParent && changedP) {
         newList.add(nname);
      }

      // A new array is returned only when membership changed, otherwise null so callers skip the
      // save; with oParents {"g1"}, nname "g2" and oname among newMembers the result is
      // {"g1","g2"}, and with {"g1","g2"} and oname not listed it is {"g1"}.
      if(changedP) {
         String[] newGrp = new String[newList.size()];
         newList.toArray(newGrp);

         return newGrp;
      }

      return null;
   }

   private void checkInheritGroups(String grp, String nname) {
      // Walks upward from the group named nname, removing grp from its parent list and repeating
      // for each remaining parent; the changes are made on the objects the provider returns.
      FSGroup group = (FSGroup) provider.getGroup(nname);

      if(group != null) {
         String[] inherits = group.getGroups();
         inherits = inherits == null ? new String[0] : inherits;
         List igroups = Arrays.asList(inherits);

         if(igroups != null) {
            // remove new parent from inheriting
            if(igroups.contains(grp)) {
               inherits = Tool.remove(inherits, grp);
               group.setGroups(inherits);
            }

            for(int i = 0; i < inherits.length; i++) {
               checkInheritGroups(grp, inherits[i]);
            }
         }
      }
   }

   private void checkInheritRoles(String role, String grp) {
      // Walks from the role named grp through the roles it inherits, removing role from each list
      // on the way.
      Role group = provider.getRole(grp);

      if(group != null) {
         String[] roles = group.getRoles();
         List roleList = Arrays.asList(roles);

         if(roleList != null) {
            // remove new parent from inheriting
            if(roleList.contains(role)) {
               roles = Tool.remove(roles, role);
               ((FSRole)group).setRoles(roles);
            }

            for(int i = 0; i < roles.length; i++) {
               checkInheritRoles(role, roles[i]);
            }
         }
      }
   }

   private IdentityInfo getIdentityInfo(String name, int type) {
      AbstractIdentity identity = null;

      // Any type other than user or group is looked up as a role, and the provider's object is
      // wrapped as IdentityInfo.
      if(type == Identity.USER) {
         identity = (AbstractIdentity) provider.getUser(name);
      }
      else if(type == Identity.GROUP) {
         identity = (AbstractIdentity) provider.getGroup(name);
      }
      else {
         identity = (AbstractIdentity) provider.getRole(name);
      }

      return new IdentityInfo(identity);
   }

   private void showNoSecurity(HttpServletResponse res, Hashtable results)
      throws Exception
   {
      String name = SreeEnv.getProperty("security.provider");

      // A provider that is configured but failed to load gets the initialisation error; no
      // configured provider gets the prompt to select one.
      if(name != null && !name.equals("")) {
         results.put("error.msg", Catalog.getCatalog().getString(
            "em.noSecurity.initSecurityError"));
      }
      else {
         results.put("error.msg", Catalog.getCatalog().getString(
            "em.noSecurity.selectSecurity"));
      }

      showPage("/fendato/sree/adm/markup/no_security.html", res, results);
   }

   private void processPassword(HttpServletRequest req, HttpServletResponse res,
                                Hashtable results) throws Exception
   {
      String action = req.getParameter("action");
      Principal principal = getPrincipal(req);
      // A catalog for the current principal is used here instead of the field's default catalog.
      Catalog catalog = Catalog.getCatalog(principal);

      if(action == null) {
         // op is set to security_password, so requests carrying it back reach processPassword once
         // process cuts the prefix.
         results.put("op", "security_password");
         showPage("/fendato/sree/web/password.html", res, results);
      }
      else if(action.equals("getUser")) {
         XMLContainer container = new XMLContainer();
         // getUser returns only the logged-in user's name.
         container.put("user", principal.getName());

         try {
            writeAJAXResult(container, res);
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            writeAJAXResult(ex, res);
         }
      }
      else if(action.equals("setPassword")) {
         // The old password must authenticate again; a failed check throws, and process reports
         // the message.
         Principal principal2 = authenticate(req);

         if(principal2 == null) {
            String msg = catalog.getString("viewer.changePassword.incorrect");
            throw new SRSecurityException(msg);
         }

         XMLContainer container = createContainer(req);
         String npwd = (String) container.get("newpwd");
         SecurityEngine security = SecurityEngine.getSecurity();

         // The change is applied to the freshly authenticated principal, not the session
         // principal.
         security.changePassword(principal2, npwd);
         writeAJAXResult(null, res);
      }
      else {
         // Any other action throws, and process turns it into an error reply.
         throw new RuntimeException("Unsupported action found: " + action);
      }
   }

   private Principal authenticate(HttpServletRequest req) throws Exception {
      XMLContainer container = createContainer(req);
      // userid and oldpwd come from the posted container.
      String userId = (String) container.get("userid");
      String passwd = (String) container.get("oldpwd");

      SecurityEngine security = SecurityEngine.getSecurity();
      SecurityProvider provider = security.getSecurityProvider();

      // Without a provider the credentials are first checked by authenticateAdmin, given the id
      // and "id:password", and failure returns null; with a provider this check is skipped.
      if(provider == null &&
         !SecurityEngine.authenticateAdmin(
         userId, userId + ":" + passwd))
      {
         return null;
      }

      ClientInfo info = new ClientInfo(userId, req.getRemoteAddr());

      // The principal returned comes from the engine's authenticate call, made with the client's
      // remote address.
      return security.authenticate(info, new DefaultTicket(userId, passwd));
   }

   private void processSecurityPage(HttpServletRequest req, 
      HttpServletResponse res, Hashtable results) throws Exception
   {
      String action = req.getParameter("action");

      if(action == null) {
         showPage("/fendato/sree/adm/markup/security.html", res, results);
      }
      else if("showHelp".equals(action)) {
         showPage("/fendato/sree/adm/markup/security_help.html", res, results);
      }
      else if("get".equals(action)) {
         XMLContainer container = new XMLContainer();

         // With no provider the session principal is removed as well.
         if(this.provider == null) {
            req.getSession(true).removeAttribute("sree.security.principal");
            container.put("security.no", "checked");
         }
         else if(this.provider.getClass().getName().equals(DEFAULT_SECURITY)) {
            container.put("security.default", "checked");
         }
         else if(this.provider instanceof LdapSecurityProvider) {
            container.put("security.ldap", "checked");

            if(this.provider instanceof IPlanetSecurityProvider) {
               container.put("security.ldap.detail", "iplanet");
            }
            else if(this.provider instanceof ADSecurityProvider) {
               container.put("security.ldap.detail", "ad");
            }
            else if(this.provider instanceof GenericLdapSecurityProvider) {
               container.put("security.ldap.detail", "generic");
            }
         }
         else {
            container.put("security.define", "checked");
            container.put("other", SreeEnv.getProperty("security.provider", ""));
         }

         container.put("security.ldap.host",
            SreeEnv.getProperty("security.ldap.host", ""));
         container.put("security.ldap.port",
            SreeEnv.getProperty("security.ldap.port", ""));
         container.put("security.ldap.rootdn",
            SreeEnv.getProperty("security.ldap.rootdn", ""));
         // "cn=ldapuser,o=mycompany,c=com"
         String dn = SreeEnv.getProperty("security.ldap.administrator", "");

         if(dn.length() != 0) {
            // "ldapuser"
            String name = null;

            if(this.provider instanceof GenericLdapSecurityProvider) {
               name = dn;
            }
            else {
               // Other LDAP kinds show only the first comma-separated part with everything up to
               // its '=' removed; a part without '=' is shown as is, and generic LDAP shows the
               // whole value.
               StringTokenizer st = new StringTokenizer(dn, ",", false);

               if(st.countTokens() > 0) {
                  name = st.nextToken();

                  if(name.indexOf('=') >= 0) {
                     name = name.substring(name.indexOf('=') + 1);
                  }
               }
               else {
                  name = "";
               }
            }

            container.put("security.ldap.administrator", name);
         }
         else {
            container.put("security.ldap.administrator", "");
         }

         // The stored password is never sent; when one exists the mask is sent instead, and the
         // edit action treats the mask as unchanged.
         String passwd = SreeEnv.getPassword("security.ldap.password");
         container.put("security.ldap.password",
            passwd == null || passwd.length() == 0 ? "" : PASSWORD_MASK);

         // The administrator role falls back to XPrincipal.ADMINISTRATOR when the property is
         // unset.
         container.put("security.ldap.roleAdministrator",
            SreeEnv.getProperty("role.administrator", XPrincipal.ADMINISTRATOR));

         // generic
         container.put("security.ldap.usersearch",
            SreeEnv.getProperty("security.ldap.usersearch", ""));
         container.put("security.ldap.userbase",
            SreeEnv.getProperty("security.ldap.userbase", ""));
         container.put("security.ldap.userattr",
            SreeEnv.getProperty("security.ldap.userattr", ""));
         container.put("security.ldap.mailattr",
            SreeEnv.getProperty("security.ldap.mailattr", ""));
         container.put("security.ldap.groupsearch",
            SreeEnv.getProperty("security.ldap.groupsearch", ""));
         container.put("security.ldap.groupbase",
            SreeEnv.getProperty("security.ldap.groupbase", ""));
         container.put("security.ldap.groupattr",
            SreeEnv.getProperty("security.ldap.groupattr", ""));
         container.put("security.ldap.rolesearch",
            SreeEnv.getProperty("security.ldap.rolesearch", ""));
         container.put("security.ldap.rolebase",
            SreeEnv.getProperty("security.ldap.rolebase", ""));
         container.put("security.ldap.roleattr",
            SreeEnv.getProperty("security.ldap.roleattr", ""));
         container.put("security.ldap.userrolesearch",
            SreeEnv.getProperty("security.ldap.userrolesearch", ""));
         container.put("security.ldap.rolerolesearch",
            SreeEnv.getProperty("security.ldap.rolerolesearch", ""));
         container.put("security.ldap.grouprolesearch",
            SreeEnv.getProperty("security.ldap.grouprolesearch", ""));

         writeAJAXResult(container, res);
      }
      else if("edit".equals(action)) {
         XMLContainer container = createContainer(req);
         // reset role.administrator if not ldap
         SreeEnv.setProperty("role.administrator", null);

         // The flags are tested in order and the first "true" wins; the LDAP branch runs when none
         // is set.
         if("true".equals(container.get("security.no"))) {
            SreeEnv.setProperty("security.provider", null);
         }
         else if("true".equals(container.get("security.default"))) {
            SreeEnv.setProperty("security.provider", DEFAULT_SECURITY);
            // The default provider forces the administrator role name to "Administrator" in both
            // the property and XPrincipal.
            SreeEnv.setProperty("role.administrator", "Administrator");
            // reset administrator
            XPrincipal.ADMINISTRATOR = "Administrator";
         }
         else if("true".equals(container.get("security.define"))) {
            String providerStr = (String) container.get("other");

            // check if the provider string can be initialized by reflection.
            Class providerCls = Class.forName(providerStr);
            // Creating an instance tests that the class exists, is a SecurityProvider and has a
            // usable no-argument constructor; any failure throws to process before the property
            // changes, and the instance is not kept.
            SecurityProvider newValue = (SecurityProvider)
               providerCls.newInstance();

            // change value
            SreeEnv.setProperty("security.provider", providerStr);
         }
         else {
            // The old provider and administrator role are kept so they can be restored when the
            // LDAP check fails.
            String oldVal = SreeEnv.getProperty("security.provider");
            String oldRoleAdmin = SreeEnv.getProperty("role.administrator");
            String newProvider = (String) container.get("security.provider");

            SreeEnv.setProperty("security.provider", newProvider);
            SreeEnv.setProperty(
               "security.ldap.host", (String) container.get(
               "security.ldap.host"));
            SreeEnv.setProperty(
               "security.ldap.port", (String) container.get(
               "security.ldap.port"));
            SreeEnv.setProperty(
               "security.ldap.rootdn", (String) container.get(
               "security.ldap.rootdn"));

            // "cn=ldapuser,o=mycompany,c=co"

            String admin = (String) container.get("security.ldap.administrator");

            if(admin == null) {
               admin = "";
            }

            // NOTE: for security.ldap.administrator it assumes only the user
            // will be used for login. The interface doesn't provide an option
            // to use full DN to login. so the following code is hardcoded for
            // the default setting.

            if(newProvider.equals("fendato.sree.security.ldap.IPlanetSecurityProvider")) {
               // Only a login name is entered, so it is turned into a DN by kind: "bob" becomes
               // "cn=bob" for iPlanet and "cn=bob,cn=Users" for AD, while other providers keep
               // "bob".
               admin = "cn=" + admin;
            }
            else if(newProvider.equals("fendato.sree.security.ldap.ADSecurityProvider")) {
               admin = "cn=" + admin + ",cn=Users";
            }

            SreeEnv.setProperty("security.ldap.administrator", admin);

            String passwd = (String) container.get("security.ldap.password");

            // The mask means the password was left unchanged, so the stored one is written back.
            if(PASSWORD_MASK.equals(passwd)) {
               passwd = SreeEnv.getPassword("security.ldap.password");
            }

            SreeEnv.setPassword("security.ldap.password", passwd == null ? "" : passwd);

            String roleAdmin = (String) container.get("security.ldap.roleAdministrator");

            // An empty role name leaves role.administrator unset, since it was cleared at the
            // start of this action.
            if(roleAdmin != null && !"".equals(roleAdmin)) {
               SreeEnv.setProperty("role.administrator", roleAdmin);
            }

            // generic
            if(newProvider.endsWith("GenericLdapSecurityProvider")) {
               // The search, base and attribute settings are stored only for the generic provider.
               SreeEnv.setProperty("security.ldap.usersearch", (String)
                    container.get("security.ldap.usersearch"));
               SreeEnv.setProperty("security.ldap.userbase", (String)
                    container.get("security.ldap.userbase"));
               SreeEnv.setProperty("security.ldap.userattr", (String)
                    container.get("security.ldap.userattr"));
               SreeEnv.setProperty("security.ldap.mailattr", (String)
                    container.get("security.ldap.mailattr"));
               SreeEnv.setProperty("security.ldap.groupsearch", (String)
                    container.get("security.ldap.groupsearch"));
               SreeEnv.setProperty("security.ldap.groupbase", (String)
                    container.get("security.ldap.groupbase"));
               SreeEnv.setProperty("security.ldap.groupattr", (String)
                    container.get("security.ldap.groupattr"));
               SreeEnv.setProperty("security.ldap.rolesearch", (String)
                    container.get("security.ldap.rolesearch"));
               SreeEnv.setProperty("security.ldap.rolebase", (String)
                    container.get("security.ldap.rolebase"));
               SreeEnv.setProperty("security.ldap.roleattr", (String)
                    container.get("security.ldap.roleattr"));
               SreeEnv.setProperty("security.ldap.userrolesearch", (String)
                    container.get("security.ldap.userrolesearch"));
               SreeEnv.setProperty("security.ldap.rolerolesearch", (String)
                    container.get("security.ldap.rolerolesearch"));
               SreeEnv.setProperty("security.ldap.grouprolesearch", (String)
                    container.get("security.ldap.grouprolesearch"));
            }

            // Settings are saved and the engine cleared before validation, so the provider checked
            // is built from the new values.
            SreeEnv.save();
            SecurityEngine.clear();
            SecurityEngine security = SecurityEngine.getSecurity();

            // will try to access ldap server during below code
            // ensure the following operations can connect to ldap server
            try {
               // change corresponding role.administrator
               Role.ADMINISTRATOR = SreeEnv.getProperty("role.administrator",
                  XPrincipal.ADMINISTRATOR);
               XPrincipal.ADMINISTRATOR = Role.ADMINISTRATOR;
               // get provider
               LdapSecurityProvider provider =
                  (LdapSecurityProvider) security.getSecurityProvider();

               // validate the provider
               LdapAuthenticationProvider authentication =
                  (LdapAuthenticationProvider) provider.getAuthenticationProvider();
               // Both checks contact the server; any exception, including a failed cast when the
               // built provider is not LDAP, leads to the restore below.
               authentication.checkParameters();

               LdapAuthorizationProvider authorization =
                  (LdapAuthorizationProvider) provider.getAuthorizationProvider();
               authorization.checkParameters();
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
               // restore env and reset persistence
               SreeEnv.setProperty("security.provider", oldVal);
               SreeEnv.setProperty("role.administrator", oldRoleAdmin);
               Role.ADMINISTRATOR = SreeEnv.getProperty("role.administrator",
                  XPrincipal.ADMINISTRATOR);
               XPrincipal.ADMINISTRATOR = Role.ADMINISTRATOR;

               SreeEnv.save();
               SecurityEngine.clear();
               // change all
               firePropertyChange(this, "security.provider", null, newProvider);
               String msg = catalog.getString("em.security.connectionFailed");
               writeAJAXResult(msg, res);

               return;
            }
         }

         // Non-LDAP choices reach this point with no earlier save; the LDAP branch saves again
         // here.
         SreeEnv.save();
         SecurityEngine.clear();

         Role.ADMINISTRATOR = SreeEnv.getProperty("role.administrator",
            XPrincipal.ADMINISTRATOR);

         // notify listeners so the current provider is reloaded, also when the
         // same provider is applied again (the engine was cleared)
         firePropertyChange(this, "security.provider", null,
            SreeEnv.getProperty("security.provider"));
         writeAJAXResult(null, res);
      }
   }

   /**
    * Invoked when the target of the listener has changed its state.
    * @param evt a PropertyChangeEvent object describes the event source
    * and the property that has changed.
    */
   public void propertyChange(PropertyChangeEvent evt) {
      String prop = evt.getPropertyName();

      // Only sree.home and security.provider reinitialise the engine; provider then takes the
      // newly built provider, or keeps its previous value when init throws.
      if(prop.equals("sree.home") || prop.equals("security.provider")) {
         try {
            SecurityEngine.getSecurity().init();
            provider = SecurityEngine.getSecurity().getSecurityProvider();
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }
   }

   private HashMap getPermissionMap(Permission permission, int type) {
      HashMap map = new HashMap();

      if(permission == null) {
         return map;
      }

      // 0: user, 1: group, otherwise role
      String[] users = type == Identity.USER ? permission.getReadUsers()
         : (type == Identity.GROUP ? permission.getReadGroups()
         : permission.getReadRoles());

      addInfo(map, users, "r");

      users = type == Identity.USER ? permission.getWriteUsers()
         : (type == Identity.GROUP ? permission.getWriteGroups()
         : permission.getWriteRoles());

      addInfo(map, users, "w");

      users = type == Identity.USER ? permission.getDeleteUsers()
         : (type == Identity.GROUP ? permission.getDeleteGroups()
         : permission.getDeleteRoles());

      addInfo(map, users, "d");

      return map;
   }

   private void addInfo(HashMap map, String[] users, String perm) {
      for(int i = 0; i < users.length; i++) {
         // Appends the letter to each name's flags, e.g. {"alice":"r"} with users {"alice"} and
         // "d" becomes {"alice":"rd"}.
         String pre = (String) map.get(users[i]);
         pre = pre == null ? "" : pre;
         map.put(users[i], pre + perm);
      }
   }

   /**
    * Check if the path has compact permission.
    */
   private boolean hasCompactPermission(String path) {
      // Seven reserved paths match exactly and three families match by prefix (_query_,
      // _datasource_, __fendato_alert); any other path, and null, gives false.
      if(path == null) {
         return false;
      }

      if(path.equals("__fendato_schedule")) {
         return true;
      }

      if(path.equals("__fendato_composer")) {
         return true;
      }

      if(path.equals("__fendato_worksheet")) {
         return true;
      }

      if(path.equals("__fendato_viewsheet")) {
         return true;
      }

      if(path.equals("__fendato_myreports")) {
         return true;
      }

      if(path.equals("__fendato_dashboard")) {
         return true;
      }

      if(path.equals("__fendato_physicaltable")) {
         return true;
      }

      if(path.startsWith("_query_")) {
         return true;
      }

      if(path.startsWith("_datasource_")) {
         return true;
      }

      if(path.startsWith("__fendato_alert")) {
         return true;
      }

      return false;
   }

   // add or remove the name according to the permission flag; the original
   // array is returned when nothing changed

   private String[] checkPermissionChanged(String[] orig, String name,
      boolean perm)
   {
      // The name is looked up in a copy, so orig itself is not modified.
      Vector vector = new Vector();

      for(int i = 0; i < orig.length; i++) {
         vector.add(orig[i]);
      }

      boolean isP = vector.contains(name);

      // not present yet and this is checked
      if(!isP && perm) {
         vector.add(name);
      }
      else if(isP && !perm) {
         vector.remove(name);
      }

      // A new array is built only when presence changes: orig {"a"} with "b" and true gives
      // {"a","b"}, with "a" and false gives {}; otherwise orig itself is returned.
      if(isP != perm) {
         String[] newO = new String[vector.size()];
         vector.toArray(newO);

         return newO;
      }

      return orig;
   }

   private void deleteTreeNode(HttpServletRequest req, 
      HttpServletResponse res, Hashtable results) throws Exception
   {
      Document doc = Tool.parseXML(req.getInputStream());
      // The body's first child is the serialized SourceEntry of the node to delete.
      Element entry = (Element) doc.getFirstChild();
      SourceEntry se = new SourceEntry();
      se.setEncoding(true);
      se.parseXML(entry);

      // The node is resolved as in processObjectsTree, so both the inner root classes and model
      // entries are recognised.
      Entry node = createEntry(se);

      if(node instanceof LogicalModelEntry) {
         XEngine engine = new XEngine();

         // A logical model is removed from the data model of its data source.
         engine.getDataModel(node.getDataSource()).removeLogicalModel(node.getName());
      }
      else if(node instanceof QueryEntry) {
         XEngine engine = new XEngine();
         String name = node.getName();

         engine.removeQuery(name);
      }
      else if(node instanceof DataSourceFolder) {
         String action = req.getParameter("action");
         XEngine engine = new XEngine();
         String name = node.getName();

         // removeAnyWay forces removal; otherwise a data source still in use is kept and the
         // client gets the in-use message instead of success.
         if(!engine.removeDataSource(name, "removeAnyWay".equals(action))) {
            writeAJAXResult(catalog.getString("common.xBuildPane.datasourceUsed"), res);
            return;
         }
      }
      else if(node instanceof AssetFolder) {
         AssetEntry assetEntry = ((AssetFolder) node).getAssetEntry();
         AssetRepository rep = AssetUtil.getAssetRepository(false);
         // model is set by now because createEntry resolved the asset entry through
         // getBindingTreeModel; refreshing keeps the deleted item out of the next tree load.
         rep.removeFolder(assetEntry, null, false);
         model.refresh();
      }
      else if(node instanceof AssetData) {
         AssetEntry assetEntry = ((AssetData) node).getAssetEntry();
         AssetRepository rep = AssetUtil.getAssetRepository(false);
         rep.removeSheet(assetEntry, null, false);
         model.refresh();
      }
      else if(node instanceof QueryFolder) {
         XEngine engine = new XEngine();

         removeQueryFolder(engine, (QueryFolder)node);
      }

      // Kinds not listed above, such as action entries, delete nothing but still report success.
      writeAJAXResult(null, res);
   }

   private void removeQueryFolder(XEngine engine, QueryFolder queryFolder)
      throws Exception
   {
      // Depth first: queries and nested folders are removed before the folder itself.
      BindingTreeModel.Entry[] nodes = queryFolder.getEntries();

      for(int i = 0; i < nodes.length; i++) {
         if(nodes[i] instanceof QueryEntry) {
            engine.removeQuery(nodes[i].getName());
         }
         else if(nodes[i] instanceof QueryFolder) {
            removeQueryFolder(engine, (QueryFolder) nodes[i]);
         }
      }

      String name = queryFolder.getDataSource();
      XDataSource ds = engine.getDataSource(name);

      ds.removeFolder(queryFolder.getName());
      // A clone of the changed data source is passed to updateDataSource.
      engine.updateDataSource((XDataSource) ds.clone(), null);
   }

   private void processObjectsTree(HttpServletRequest req, 
      HttpServletResponse res, Hashtable results) throws Exception
   {
      Element dom = (Element) Tool.parseXML(req.getInputStream()).getFirstChild();
      SourceEntry entry = new SourceEntry();
      entry.setEncoding(true);
      entry.parseXML(dom);
      // The requested entry must resolve to a folder; its children are returned as byte-encoding
      // SourceEntry objects.
      Folder tn = (Folder) createEntry(entry);
      BindingTreeModel.Entry[] entries = tn.getEntries();
      SourceEntry[] ens = new SourceEntry[entries.length];

      for(int i = 0; i < entries.length; i++) {
         ens[i] = new SourceEntry(entries[i]);
         ens[i].setEncoding(true);
      }

      // Except for the synthetic root, the children are attached to the request entry and sorted;
      // the root's list keeps the order SRRootFolder builds, Data Source first and Action last.
      if(entry.getClassname().indexOf("$SRRootFolder") == -1 ) {
         entry.setEntires(ens);
         entry.sort();
      }

      writeAJAXResult(ens, res);
   }

   private Entry createEntry(SourceEntry se) {
      // Inner classes of this controller are recognised by the "$Name" part of their binary class
      // name and built fresh; any other entry is resolved through the binding tree model.
      if(se.getClassname().indexOf("$DatasourceRoot") != -1) {
         return new DatasourceRoot();
      }
      else if(se.getClassname().indexOf("$SRRootFolder") != -1) {
         return new SRRootFolder();
      }
      else if(se.getClassname().indexOf("$ActionRoot") != -1) {
         return new ActionRoot();
      }
      else {
         return se.getEntry(getBindingTreeModel());
      }
   }

   public BindingTreeModel getBindingTreeModel() {
      // Built once per controller and then reused; the context shows assets and empty data
      // sources, hides reports, embedded data, local queries, data views and user scope, and has
      // no report, element or design session.
      if(model == null) {
         BindingTreeModel.Context context = new BindingTreeModel.Context() {
            public ReportSheet getReport() {
               return null;
            }

            public boolean isDisplayEmbeddedData() {
               return false;
            }

            public boolean isDisplayEmptyDataSource() {
               return true;
            }

            public boolean isDisplayEmptyReportScope() {
               return false;
            }

            public boolean isDisplayLocalQuery() {
               return false;
            }

            public boolean isDisplayDataView()
            {
               return false;
            }

            public boolean isDisplayUserScope()
            {
               return false;
            }

            public boolean isDisplayAsset() {
               return true;
            }

            public boolean isDisplayReport() {
               return false;
            }

            public ReportElement getElement() {
               return null;
            }

            public boolean isAll() {
               return true;
            }

            @Override
            public boolean isVisibleQueryOnly() {
               return false;
            }

            public boolean isBlocked() {
               return false;
            }

            public AssetRepository getAssetRepository() {
               return AssetUtil.getAssetRepository(false);
            }

            public DesignSession getDesignSession() {
               return null;
            }

            public XRepository getRepository() {
               try {
                  return XFactory.getRepository();
               }
               catch(RemoteException e) {
                  // A RemoteException from the repository lookup is logged and gives null.
                  SreeLog.print(e, SreeLog.ERROR);
                  return null;
               }
            }
         };

         model = new BindingTreeModel(context);
      }

      return model;
   }

   /**
    * Synthetic top of the object tree: the Data Source folder first, then the model root's entries
    * except data source and report folders, then Action; it has no name, icon or parent.
    */
   public class SRRootFolder extends Folder {
      public SRRootFolder() {
         // Folder is an inner class of BindingTreeModel, so the superclass constructor is bound to
         // this controller's model instance.
         SecurityController.this.getBindingTreeModel().super();
      }

      public Entry[] getEntries() {
         // Entries are rebuilt from the model root on every call.
         Entry[] data = ((RootFolder) getBindingTreeModel().getRoot()).getEntries();
         ArrayList entries = new ArrayList();
         entries.add(new DatasourceRoot());

         for(int i = 0; i < data.length; i++) {
            Entry en = data[i];

            if(!(en instanceof DataSourceFolder) &&
               !(en instanceof ReportFolder))
            {
               entries.add(en);
            }
         }

         entries.add(new ActionRoot());

         Entry[] result = new Entry[entries.size()];
         entries.toArray(result);

         return result;
      }

      public String getName() {
         return null;
      }

      public String getIconPath() {
         return null;
      }

      public Folder getParent() {
         return null;
      }

      public Icon getIcon() {
         return null;
      }

      public int score() {
         return 0;
      }
   }

   /**
    * Gathers the model root's data source folders under one localized Data Source node, rebuilt on
    * every call; its parent is a new SRRootFolder each time.
    */
   public class DatasourceRoot extends Folder {
      public DatasourceRoot() {
         SecurityController.this.getBindingTreeModel().super();
      }

      public Entry[] getEntries() {
         Entry[] data = ((RootFolder) getBindingTreeModel().getRoot()).getEntries();
         ArrayList entries = new ArrayList();

         for(int i = 0; i < data.length; i++) {
            Entry en = data[i];

            if(en instanceof DataSourceFolder) {
               entries.add(en);
            }
         }

         Entry[] result = new Entry[entries.size()];
         entries.toArray(result);

         return result;
      }

      public String getName() {
         return catalog.getString("Data Source");
      }

      public String getIconPath() {
         return "/fendato/report/design/composition/images/query.gif";
      }

      public Folder getParent() {
         return new SRRootFolder();
      }

      public Icon getIcon() {
         return null;
      }

      public int score() {
         return 0;
      }
   }

   /**
    * Holds action entries fixed at construction by component availability: Ad Hoc needs Report and
    * Adhoc, Schedule Task needs Report, Dashboard needs Dashboard, both Visual Composer entries
    * and Physical Table need DataWorksheet, and My Reports is always present.
    */
   public class ActionRoot extends Folder {
      public ActionRoot() {
         SecurityController.this.getBindingTreeModel().super();
         java.util.List data = new java.util.ArrayList();

         if(Tool.isComponentAvailable("Report")) {
            if(Tool.isComponentAvailable("Adhoc")) {
               ActionEntry adhoc =
                  new ActionEntry(catalog.getString("Ad Hoc"));
               adhoc.setType(ActionEntry.ADHOC);
               data.add(adhoc);
            }

            ActionEntry task = new ActionEntry(catalog.getString(
               "Schedule Task"));
            task.setType(ActionEntry.SCHEDULE_TASK);
            data.add(task);
         }

         if(Tool.isComponentAvailable("Dashboard")) {
            ActionEntry dash = new ActionEntry(catalog.getString("Dashboard"));
            dash.setType(ActionEntry.DASHBOARD);
            data.add(dash);
         }

         if(Tool.isComponentAvailable("DataWorksheet")) {
            ActionEntry eview = new ActionEntry(catalog.getString(
               "Visual Composer - Viewsheet"));
            eview.setType(ActionEntry.EXPLOREVIEW_VIEWSHEET);
            data.add(eview);

            ActionEntry dw = new ActionEntry(catalog.getString(
               "Visual Composer - Worksheet"));
            dw.setType(ActionEntry.EXPLOREVIEW_WORKSHEET);
            data.add(dw);

            ActionEntry table = new ActionEntry(catalog.getString(
               "Physical Table"));
            // physical table type
            table.setType(8);
            data.add(table);
         }

         ActionEntry my = new ActionEntry(catalog.getString("My Reports"));
         my.setType(ActionEntry.MY_REPORTS);
         data.add(my);

         // subEntries is filled once here and returned as is by getEntries.
         subEntries = new Entry[data.size()];
         data.toArray(subEntries);
      }

      public Entry[] getEntries() {
         return subEntries;
      }

      public String getName() {
         return catalog.getString("Action");
      }

      public String getIconPath() {
         return "/fendato/sree/adm/markup/images/action.gif";
      }

      public Folder getParent() {
         return new SRRootFolder();
      }

      public Icon getIcon() {
         return null;
      }

      public int score() {
         return 0;
      }

      private BindingTreeModel.Entry[] subEntries;
   }

   /**
    * Leaf for one action, identified by its localized label and a type code; the constants below
    * cover 9 to 14, and the physical table entry uses 8.
    */
   public class ActionEntry extends Entry {
      public ActionEntry(String name) {
         SecurityController.this.getBindingTreeModel().super();
         this.name = name;
      }

      public String getName() {
         return name;
      }

      public int getType() {
         return type;
      }

      public void setType(int type) {
         this.type = type;
      }

      public String getIconPath() {
         String path = null;

         // The icon is chosen from the label; a label not in this list gives null.
         if(name == catalog.getString("Schedule Task")) {
            path = "/fendato/sree/adm/markup/images/schedule.gif";
         }
         else if(name == catalog.getString("Ad Hoc")) {
            path = "/fendato/sree/adm/markup/images/adhoc.gif";
         }
         else if(name == catalog.getString("Visual Composer - Viewsheet")) {
            path = "/fendato/sree/adm/markup/images/exploreview.gif";
         }
         else if(name == catalog.getString("Visual Composer - Worksheet")) {
            path = "/fendato/sree/adm/markup/images/exploreview.gif";
         }
         else if(name == catalog.getString("My Reports")) {
            path = "/fendato/sree/adm/markup/images/my_reports.gif";
         }
         else if(name == catalog.getString("Dashboard")) {
            path = "/fendato/sree/adm/markup/images/dashboard.gif";
         }
         else if(name == catalog.getString("Physical Table")) {
            path = "/fendato/sree/adm/markup/images/physicaltable.gif";
         }

         return path;
      }

      public Folder getParent() {
         // The parent is a freshly built ActionRoot.
         return new ActionRoot();
      }

      public Icon getIcon() {
         return null;
      }

      public int score() {
         return 0;
      }

      private String name;
      private int type;

      public static final int DASHBOARD = 9;
      public static final int EXPLOREVIEW_WORKSHEET = 10;
      public static final int ADHOC = 11;
      public static final int SCHEDULE_TASK = 12;
      public static final int EXPLOREVIEW_VIEWSHEET = 13;
      public static final int MY_REPORTS = 14;
   }

   /**
    * Default catalog for labels and messages; processPassword uses a principal's catalog instead.
    */
   private Catalog catalog = Catalog.getCatalog();
   /**
    * Servlet path of the last processed request.
    */
   private String uri = null;
   /**
    * Order matters: index i matches both the lists array in setSecurityParameters and the setter
    * order in getPermission.
    */
   private static final String[] PERMISSION_KEYS = {
      "read_sel_users", "read_sel_roles", "write_sel_users", "write_sel_roles",
      "delete_sel_users", "delete_sel_roles"};
   /**
    * Exact class name compared with the active provider and stored when the default option is
    * chosen.
    */
   private static final String DEFAULT_SECURITY =
      "fendato.sree.security.FileSecurityProvider";
   /**
    * Sent instead of a stored LDAP password and read on save as "unchanged".
    */
   private static final String PASSWORD_MASK = "********";
   /**
    * Current provider; null when none is configured or loading failed; refreshed by
    * propertyChange.
    */
   private SecurityProvider provider;
   /**
    * Built lazily by getBindingTreeModel.
    */
   private BindingTreeModel model;
}
