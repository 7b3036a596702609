/*
 * Keeps each resource's Permission in an in-memory map, loaded lazily from an XML ACL file in the
 * data space, and rewrites the whole file after every change. Each public method calls init first;
 * init loads only once, until the file-change listener clears the inited flag. If loading fails,
 * loadFailed blocks every later save. If the file is missing, default read-role permissions are
 * added through setPermission, so the file is created. Renames and removals of users, groups or
 * roles are applied to every stored permission, and then the map is saved.
 */
package fendato.sree.security;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.uql.util.Identity;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataChangeListenerManager;
import fendato.util.DataSpace;
import fendato.util.Tool;
import fendato.util.TransformerManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * FileAuthorizationProvider is an implementation of AuthorizationProvider
 * which uses ACL file for authorization.
 *
 */
public class FileAuthorizationProvider extends AbstractAuthorizationProvider {
  /**
   * Load the ACL entries for this provider, once until the file changes.
   */
  private synchronized void init() {
    if(inited) {
      return;
    }
    
    // Set before loading so that setPermission calls made inside loadACL re-enter init (the lock
    // is reentrant) and return at once instead of loading again.
    inited = true;
    loadFailed = false;
    // A new map on every load, so entries dropped from the file do not survive a reload.
    resourceMap = new Hashtable();

    try {
      loadACL();
    }
    catch(Throwable ex) {
      SreeLog.print(ex, SreeLog.ERROR);
      // The map keeps whatever was loaded before the error, and inited stays true, so init does
      // not retry until the change listener clears it.
      loadFailed = true;
    }
  }

  /**
   * Load ACL entries.
   */
  private void loadACL() throws Exception {
    DataSpace space = DataSpace.getDataSpace();

    // With no file, one Permission object is stored under all three designer resources, so an
    // in-place edit made later by authenticationChanged shows under all three. Each setPermission
    // call saves, which writes the file.
    if(!space.exists(null, aclFile)) {
      SreeLog.print("ACL file: " + aclFile + " does not exist", SreeLog.WARNING);

      // default permission
      Permission permission = new Permission();
      permission.setReadRoles(new String[] {"Designer"});
      setPermission("__fendato_composer", permission);
      setPermission("__fendato_worksheet", permission);
      setPermission("__fendato_viewsheet", permission);
      permission = new Permission();
      permission.setReadRoles(new String[] {"Advanced"});
      setPermission("__fendato_schedule", permission);
      return;
    }

    InputStream input = null;

    try {
      input = space.getInputStream(null, aclFile);
      // Registers the listener before parsing, so later edits to the file can trigger a reload
      // even if this parse fails.
      dataChange.addChangeListener(space, null, aclFile, changeListener, 3);
      Document doc = Tool.parseXML(input);
      TransformerManager manager = TransformerManager.getManager("security");
      Properties properties = manager.getProperties();

      // The manager's shared properties are created when absent so that FILE_NAME can be set
      // before the transform runs.
      if(properties == null) {
        properties = new Properties();
        manager.setProperties(properties);
      }

      properties.setProperty("FILE_NAME", "SECURITY_ACL");
      manager.transform(doc);
      Element root = doc.getDocumentElement();

      // Any version other than "9.0" throws here; init catches it and sets loadFailed.
      checkVersion(root);

      NodeList list = Tool.getChildNodesByTagName(root, "resource");

      for(int i = 0; i < list.getLength(); i++) {
        Element elem = (Element) list.item(i);
        String name = Tool.getValue(Tool.getChildNodeByTagName(elem, "name"));
        Permission permission = new Permission();
        permission.parseXML(Tool.getChildNodeByTagName(elem, "permission"));

        // Blank permissions are not stored, matching setPermission, which removes them.
        if(!permission.isBlank()) {
          resourceMap.put(name, permission);
        }
      }
    }
    finally {
      if(input != null) {
        space.releaseInputStream(input);
      }
    }
  }

  /**
   * Save ACL entries to the ACL file.
   */
  private synchronized void saveACL() {
    // The file is not overwritten with an incomplete map after a failed load.
    if(loadFailed) {
      return;
    }

    DataSpace space = null;
    OutputStream output = null;

    try {
      space = DataSpace.getDataSpace();
      // The listener is taken off while this provider writes, so its own write does not clear
      // inited and force a reload; the finally block adds it again.
      dataChange.removeChangeListener(space, null, aclFile, changeListener);
      output = space.getOutputStream(null, aclFile);

      PrintWriter out = new PrintWriter(new OutputStreamWriter(output, "UTF8"));

      out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      out.println("<Registry>");
      // Must match the value checkVersion expects, or the next load fails and all saves stop.
      out.println("<Version>9.0</Version>");

      Enumeration enu = resourceMap.keys();
      int i = 1;

      while(enu.hasMoreElements()) {
        String name = (String) enu.nextElement();
        Permission permission = (Permission) resourceMap.get(name);

        if(!permission.isBlank()) {
          // The name is escaped and wrapped in CDATA. Permission.writeXML then writes the
          // permission element that loadACL reads back with parseXML.
          out.print("<resource><name><![CDATA[" + Tool.escape(name) + "]]></name>");
          permission.writeXML(out);
          out.println("</resource>");
        }

        i++;
      }

      out.println("</Registry>");
      out.close();
    }
    catch(Exception ex) {
      SreeLog.print(ex, SreeLog.ERROR);
    }
    finally {
      // If getDataSpace itself threw, space is null and the listener is not added again.
      if(space != null) {
        if(output != null) {
          space.releaseOutputStream(output);
        }

        // The stamp is taken after the write and the stream release, and is passed with the
        // listener.
        long stamp = System.currentTimeMillis();
        dataChange.addChangeListener(space, null, aclFile, changeListener,
                                     3, stamp);
      }
    }
  }

  /**
   * Check whether the version of the security files is the same as the
   * current version.
   */
  private void checkVersion(Element root) throws Exception {
    Element elem = Tool.getChildNodeByTagName(root, "Version");
    String version = Tool.getValue(elem);

    if(!"9.0".equals(version)) {
      throw new Exception("The version of the security files is incorrect");
    }
  }

  /**
   * Get permissions of resource.
   * @param resource the specified resource string.
   * @return resource permission object.
   */
  @Override
  public Permission getPermission(String resource) {
    init();
    // Returns null for a resource that has no entry.
    return (Permission) resourceMap.get(resource);
  }

  /**
   * Set permission of resource.
   * @param resource the specified resource string.
   * @param permission the permission object for the specified resource.
   */
  @Override
  public void setPermission(String resource, Permission permission) {
    init();

    // A null or blank permission deletes the entry, so the map never holds blank permissions.
    if(permission == null || permission.isBlank()) {
      resourceMap.remove(resource);
    }
    else {
      resourceMap.put(resource, permission);
    }

    saveACL();
  }

  /**
   * Remove permission of resource.
   * @param resource the specified resource string.
   */
  @Override
  public void removePermission(String resource) {
    init();
    resourceMap.remove(resource);
    saveACL();
  }

  /**
    * Called when this provider is no longer used.
    */
  public void tearDown() {
    dataChange.clear();
  }

  /**
   * Called when authentication related data is changed.
   */
  public void authenticationChanged(AuthenticationChangeEvent evt) {
    init();
    int type = evt.getType();
    boolean remove = evt.isRemoved();
    String oname = evt.getOldName();
    String nname = evt.getNewName();

    // 0: user, 1: group, 2: role
    if(type == Identity.USER) {
      for(Permission permission: (Collection<Permission>) resourceMap.values()) {
        if(remove) {
          permission.removeUser(oname);
        }
        else {
          permission.setDeleteUsers(Tool.replace(permission.getDeleteUsers(), oname, nname));
          permission.setWriteUsers(Tool.replace(permission.getWriteUsers(), oname, nname));
          permission.setReadUsers(Tool.replace(permission.getReadUsers(), oname, nname));
        }
      }
    }
    else if(type == Identity.GROUP) {
      for(Permission permission: (Collection<Permission>) resourceMap.values()) {
        if(remove) {
          permission.removeGroup(oname);
        }
        else {
          permission.setDeleteGroups(Tool.replace(permission.getDeleteGroups(), oname, nname));
          permission.setWriteGroups(Tool.replace(permission.getWriteGroups(), oname, nname));
          permission.setReadGroups(Tool.replace(permission.getReadGroups(), oname, nname));
        }
      }
    }
    else if(type == Identity.ROLE) {
      for(Permission permission: (Collection<Permission>) resourceMap.values()) {
        if(remove) {
          permission.removeRole(oname);
        }
        else {
          permission.setDeleteRoles(Tool.replace(permission.getDeleteRoles(), oname, nname));
          permission.setWriteRoles(Tool.replace(permission.getWriteRoles(), oname, nname));
          permission.setReadRoles(Tool.replace(permission.getReadRoles(), oname, nname));
        }
      }
    }

    // Saves even when the type matched no branch.
    saveACL();
  }

  /**
   * DataChangeListener listens for acl file change event.
   */
  private DataChangeListener changeListener = new DataChangeListener() {
    public void dataChanged(DataChangeEvent evt) {
      SreeLog.print(evt.toString(), SreeLog.TRACE);
      // Only clears the flag; the next public method call rebuilds the map from the file.
      inited = false;
    }
  };

  /**
   * The file name comes from the security.acl.file property, with acl.xml as the default.
   */
  private String aclFile = SreeEnv.getProperty("security.acl.file", "acl.xml");
  private Hashtable resourceMap = null;
  private boolean inited = false;
  private boolean loadFailed = false;
  private DataChangeListenerManager dataChange =
    new DataChangeListenerManager();
}
