/*
 * Stores read, write and delete permissions for each resource as directory entries of a custom
 * object class under a subtree, with an in-memory cache in front. Subclasses supply the connection
 * (createContext), extra setup (initInstance) and the parent DN (getPermissionsDirectory). init
 * lazily opens the shared context and installs the schema on first connect. Each write builds the
 * entry name with getResourceCn and then touches a DataSpace file; a listener on that file calls
 * clear, which empties the cache and reconnects. Reads fill the cache, including a sentinel for
 * resources with no entry.
 */
package fendato.sree.security.ldap;

import fendato.sree.SreeLog;
import fendato.sree.security.AbstractAuthorizationProvider;
import fendato.sree.security.AuthenticationChangeEvent;
import fendato.sree.security.Permission;
import fendato.sree.security.SRSecurityException;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataChangeListenerManager;
import fendato.util.DataSpace;

import java.io.OutputStream;
import java.util.HashMap;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * Abstract: a subclass must supply the connection and the permissions subtree before any public
 * method can reach the directory.
 */
public abstract class LdapAuthorizationProvider extends
   AbstractAuthorizationProvider {
   /**
    * Create ldap authorization provider.
    */
   protected LdapAuthorizationProvider() {
      try {
	 // A registration failure is only logged, so the provider is still built but has no listener
	 // on the touch file.
	 DataSpace dataSpace = DataSpace.getDataSpace();
	 dmgr.addChangeListener(dataSpace, null, touchFile, changeListener,
	    6);
      }
      catch(Exception e) {
	 SreeLog.print("Could not initialize LDAP change listener.",
	    SreeLog.ERROR);
      }
   }

   /**
    * Tear down.
    */
   public void tearDown() {
      // Drops the listeners registered through dmgr, so later touch-file changes no longer reach
      // clear.
      dmgr.clear();
   }

   /**
    * Init.
    */
   protected synchronized void init() throws NamingException {
      // A live context is probed with a cheap schema read. A CommunicationException means the
      // connection is gone, so the context is dropped and rebuilt below; other NamingExceptions
      // from the probe reach the caller.
      if(context != null) {
	 try {
	    context.getSchema("");
	 }
	 catch(CommunicationException e) {
	    closeContext();
	 }
      }

      // Runs on first use, or after the probe or closeContext dropped the context; because the
      // method is synchronized, only one thread builds it.
      if(context == null) {
	 context = createContext();
	 // check if schema is installed
	 try {
	    // The schema must exist before initInstance runs. On failure the half-built context is
	    // closed, so the next call starts over.
	    installSchema();
	 }
	 catch(NamingException e) {
	    SreeLog.print("Unable to install LDAP schema", SreeLog.ERROR);
	    closeContext();
	    throw e;
	 }

	 // LDAP specific initialization
	 try {
	    initInstance(context);
	 }
	 catch(NamingException e) {
	    closeContext();
	    throw e;
	 }
      }
   }

   /**
    * Create directory (LDAP) context.
    */
   protected abstract DirContext createContext() throws NamingException;

   /**
    * Initialize context specific things.
    */
   protected abstract void initInstance(DirContext cont)
      throws NamingException;

   /**
    * Get permissions directory.
    */
   protected abstract String getPermissionsDirectory();

   /**
    * Set a permission.
    * @param resource unique string that identifies a resource
    * @param permission a permission.
    */
   public void setPermission(String resource, Permission permission) {
      // Clearing first makes a null or blank permission act as a delete: the cache and directory
      // entries are removed and nothing is written back.
      removePermission(resource);

      if(permission == null || permission.isBlank()) {
	 return;
      }

      // The cache is updated before the directory, and a NamingException below is only logged, so
      // the cached value remains.
      synchronized(permissions) {
	 permissions.put(resource, permission);
      }

      String encodedResource = getResourceCn(resource);

      try {
	 init();

	 // Attribute IDs match case-insensitively. Each of the six lists is added only when it has
	 // values; for example, a permission with two read users and nothing else yields objectClass,
	 // cn and a two-valued readusers.
	 BasicAttributes attributes = new BasicAttributes(true);
	 BasicAttribute objectClass = new BasicAttribute("objectClass");
	 objectClass.add("top");
	 objectClass.add("inetsoftreplet");
	 attributes.put(objectClass);
	 attributes.put("cn", encodedResource);

	 String[] readUsers = permission.getReadUsers();
	 if(readUsers.length > 0) {
	    BasicAttribute rUsers = new BasicAttribute("readusers");
	    addAttributeValues(rUsers, readUsers);
	    attributes.put(rUsers);
	 }

	 String[] readRoles = permission.getReadRoles();
	 if(readRoles.length > 0) {
	    BasicAttribute rRoles = new BasicAttribute("readgroups");
	    addAttributeValues(rRoles, readRoles);
	    attributes.put(rRoles);
	 }

	 String[] writeUsers = permission.getWriteUsers();
	 if(writeUsers.length > 0) {
	    BasicAttribute wUsers = new BasicAttribute("writeusers");
	    addAttributeValues(wUsers, writeUsers);
	    attributes.put(wUsers);
	 }

	 String[] writeRoles = permission.getWriteRoles();
	 if(writeRoles.length > 0) {
	    BasicAttribute wRoles = new BasicAttribute("writegroups");
	    addAttributeValues(wRoles, writeRoles);
	    attributes.put(wRoles);
	 }

	 String[] deleteUsers = permission.getDeleteUsers();
	 if(deleteUsers.length > 0) {
	    BasicAttribute dUsers = new BasicAttribute("deleteusers");
	    addAttributeValues(dUsers, deleteUsers);
	    attributes.put(dUsers);
	 }

	 String[] deleteRoles = permission.getDeleteRoles();
	 if(deleteRoles.length > 0) {
	    BasicAttribute dRoles = new BasicAttribute("deletegroups");
	    addAttributeValues(dRoles, deleteRoles);
	    attributes.put(dRoles);
	 }

	 setPermission(encodedResource, attributes, context);
      }
      catch(NamingException e) {
	 SreeLog.print(e, SreeLog.ERROR);
      }
   }

   /**
    * Set the permission.
    */
   protected void setPermission(String encodedResource,
      Attributes attributes, DirContext context) throws NamingException
   {
      // The DN is the encoded cn under the subclass directory. For example, "/a,b" under
      // "ou=perms" gives "cn=[2f]a\,b,ou=perms".
      String dn = "cn=" + encodedResource + "," + getPermissionsDirectory();
      boolean create = true;

      // test if binding exists
      try {
	 // Only existence is tested: a found binding switches to modify, and NameNotFoundException
	 // leaves create true.
	 Object obj = context.lookup(dn);

	 if(obj != null) {
	    create = false;
	 }
      }
      catch(NameNotFoundException e) {
	 // ignore
      }

      if(create) {
	 context.createSubcontext(dn, attributes);
      }
      else {
	 // objectClass and cn are removed from the caller's attribute set before the replace.
	 // REPLACE_ATTRIBUTE touches only the attributes still in the set, so a list omitted for being
	 // empty keeps its old values on an existing entry.
	 attributes.remove("objectClass");
	 attributes.remove("cn");
	 context.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE,
	    attributes);
      }

      // Reached only if the create or modify succeeded; a thrown NamingException skips the touch.
      touchFile();
   }

   /**
    * Add values to an attribute.
    * @param attr an attribute which values is to be set.
    * @param values the values to be set.
    */
   private final void addAttributeValues(Attribute attr, Object[] values) {
      // Values are added in array order; callers check the length first, so an attribute never
      // goes out empty.
      for(int i = 0; i < values.length; i++) {
	 attr.add(values[i]);
      }
   }

   /**
    * Remove the permission related to the specified resource.
    * @param resource unique string that identifies a resource.
    */
   public void removePermission(String resource) {
      // The cache entry is dropped even if the directory delete then fails, so the next
      // getPermission re-reads the directory.
      synchronized(permissions) {
	 permissions.remove(resource);
      }

      String encodedResource = getResourceCn(resource);

      try {
	 init();
	 removePermission(encodedResource, context);
      }
      catch(NamingException e) {
	 SreeLog.print(e, SreeLog.ERROR);
      }
   }

   protected void removePermission(String encodedResource, DirContext context)
      throws NamingException
   {
      String dn = "cn=" + encodedResource + "," + getPermissionsDirectory();
      // If destroySubcontext throws, touchFile is skipped and the exception reaches the public
      // caller, which logs it.
      context.destroySubcontext(dn);
      touchFile();
   }

   /**
    * Get permission for a specific resource.
    * @param resource unique string that identifies a resource.
    */
   public Permission getPermission(String resource) {
      // A null resource is never looked up or cached.
      if(resource == null) {
	 return null;
      }

      // This read takes the lock briefly. A miss is checked again under the lock, so only one thread
      // queries the directory for a resource.
      Permission permission;

      synchronized(permissions) {
	 permission = (Permission) permissions.get(resource);
      }

      if(permission == null) {
	 synchronized(permissions) {
	    if((permission = (Permission) permissions.get(resource)) == null) {
	       try {
		  init();

	          String encodedResource = getResourceCn(resource);
		  permission = getPermission(encodedResource,
		     context);

		  if(permission != null) {
		     permissions.put(resource, permission);
		     SreeLog.print("Retrieved permission[" + resource + "]: " +
			  permission, SreeLog.DEBUG);
		  }
		  else {
		     // Caching the NULL sentinel records that no entry exists, so later calls return null
		     // without a directory query until the cache is cleared.
		     permissions.put(resource, NULL);
		     SreeLog.print("No permission setting for: " + resource,
			  SreeLog.DEBUG);
		  }
	       }
	       catch(NamingException e) {
		  // Nothing is cached on failure, so the next call retries the lookup, and this call
		  // returns null.
		  SreeLog.print(e, SreeLog.ERROR);
	       }
	    }
	 }
      }

      // NULL is compared by identity, so the sentinel is never handed out; a cached sentinel
      // becomes null.
      return (permission == NULL) ? null : permission;
   }

   /**
    * Get the permission in a directory context.
    */
   protected Permission getPermission(String encodedResource,
      DirContext context2) throws NamingException
   {
      String dn = "cn=" + encodedResource + "," + getPermissionsDirectory();
      Permission permission = null;

      try {
	 // The bound object is cast to DirContext. Its attributes are read, and the child context is
	 // closed in finally even if the read throws.
	 DirContext dc = (DirContext) context2.lookup(dn);

	 if(dc != null) {
	    // A Permission is made as soon as the entry exists, so an entry with none of the six
	    // attributes yields defaults, not null.
	    permission = new Permission();
	    Attributes attr;

	    try {
	       attr = dc.getAttributes("");
	    }
	    finally {
	       dc.close();
	    }

	    // Each present attribute is copied value by value into a String array in Attribute.get(i)
	    // order; an absent attribute leaves its setter uncalled.
	    Attribute rusers = attr.get("readusers");
	    String values[];

	    if(rusers != null) {
	       values = new String[rusers.size()];

	       for(int i = 0; i < rusers.size(); i++) {
		  values[i] = (String) rusers.get(i);
	       }

	       permission.setReadUsers(values);
	    }

	    Attribute rgroups = attr.get("readgroups");

	    if(rgroups != null) {
	       values = new String[rgroups.size()];

	       for(int i = 0; i < rgroups.size(); i++) {
		  values[i] = (String) rgroups.get(i);
	       }

	       permission.setReadRoles(values);
	    }

	    Attribute wusers = attr.get("writeusers");
	    if(wusers != null) {
	       values = new String[wusers.size()];

	       for(int i = 0; i < wusers.size(); i++) {
		  values[i] = (String) wusers.get(i);
	       }

	       permission.setWriteUsers(values);
	    }

	    Attribute wgroups = attr.get("writegroups");
	    if(wgroups != null) {
	       values = new String[wgroups.size()];

	       for(int i = 0; i < wgroups.size(); i++) {
		  values[i] = (String) wgroups.get(i);
	       }

	       permission.setWriteRoles(values);
	    }

	    Attribute dusers = attr.get("deleteusers");
	    if(dusers != null) {
	       values = new String[dusers.size()];

	       for(int i = 0; i < dusers.size(); i++) {
		  values[i] = (String) dusers.get(i);
	       }

	       permission.setDeleteUsers(values);
	    }

	    Attribute dgroups = attr.get("deletegroups");
	    if(dgroups != null) {
	       values = new String[dgroups.size()];

	       for(int i = 0; i < dgroups.size(); i++) {
		  values[i] = (String) dgroups.get(i);
	       }

	       permission.setDeleteRoles(values);
	    }
	 }
      }
      catch(NameNotFoundException e) {
	 // ignore
      }

      // null here means the entry's DN was not bound.
      return permission;
   }

   /**
    * Make sure that the input parameters are valid.
    */
   public void checkParameters() throws SRSecurityException {
      try {
	 synchronized(permissions) {
	    // The cache is cleared under its own lock. The context is then rebuilt under this object's
	    // monitor, the same one init holds, so no other init runs between the close and the
	    // reconnect.
	    permissions.clear();
	 }

	 synchronized(this) {
	    closeContext();
	    init();
	 }
      }
      catch(NamingException e) {
	 SreeLog.print(e, SreeLog.WARNING);
	 // Any NamingException, including a failed schema install, is logged as a warning and turned
	 // into a generic SRSecurityException.
	 throw new SRSecurityException("Connection failed");
      }
   }

   /**
    * Determine if the schema has been installed.
    */
   protected boolean isSchemaInstalled() throws NamingException {
      // Uses the field directly, so it needs init to have set context. Presence is judged only by
      // the custom class definition; the six attribute definitions are not checked.
      DirContext dc = context.getSchema("");

      // look up single class
      try {
	 Object ret = dc.lookup("ClassDefinition/inetsoftreplet");

	 if(ret == null) {
	    return false;
	 }
      }
      catch(NameNotFoundException e) {
	 return false;
      }

      return true;
   }

   /**
    * Install LDAP schema.
    */
   private void installSchema() throws NamingException {
      // already installed?
      if(isSchemaInstalled()) {
	 return;
      }

      SreeLog.print("Installing LDAP schema", SreeLog.INFO);

      installSchema(context);
   }

   /**
    * Writes six multi-valued attribute types into the schema's AttributeDefinition subtree, then a
    * structural class into ClassDefinition. The attributes go first because the class names them
    * under MAY. If a creation fails midway, the earlier definitions stay and the exception
    * propagates.
    */
   protected void installSchema(DirContext context) throws NamingException {
      DirContext dc = context.getSchema("");

      BasicAttributes attrs = new BasicAttributes(true);
      attrs.put("NUMERICOID", "1.2.6.2.2.7.5.4.6.1");
      attrs.put("NAME", "readusers");
      attrs.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
      attrs.put("X-ORIGIN", "user defined");

      BasicAttributes attrs1 = new BasicAttributes(true);
      attrs1.put("NUMERICOID", "1.2.6.2.2.7.5.4.6.2");
      attrs1.put("NAME", "writeusers");
      attrs1.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
      attrs1.put("X-ORIGIN", "user defined");

      BasicAttributes attrs2 = new BasicAttributes(true);
      attrs2.put("NUMERICOID", "1.2.6.2.2.7.5.4.6.3");
      attrs2.put("NAME", "deleteusers");
      attrs2.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
      attrs2.put("X-ORIGIN", "user defined");

      BasicAttributes attrs3 = new BasicAttributes(true);
      attrs3.put("NUMERICOID", "1.2.6.2.2.7.5.4.6.4");
      attrs3.put("NAME", "readgroups");
      attrs3.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
      attrs3.put("X-ORIGIN", "user defined");

      BasicAttributes attrs4 = new BasicAttributes(true);
      attrs4.put("NUMERICOID", "1.2.6.2.2.7.5.4.6.5");
      attrs4.put("NAME", "writegroups");
      attrs4.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
      attrs4.put("X-ORIGIN", "user defined");

      BasicAttributes attrs5 = new BasicAttributes(true);
      attrs5.put("NUMERICOID", "1.2.6.2.2.7.5.4.6.6");
      attrs5.put("NAME", "deletegroups");
      attrs5.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
      attrs5.put("X-ORIGIN", "user defined");

      DirContext adc = (DirContext) dc.lookup("AttributeDefinition");
      adc.createSubcontext("readusers", attrs);
      adc.createSubcontext("writeusers", attrs1);
      adc.createSubcontext("deleteusers", attrs2);
      adc.createSubcontext("readgroups", attrs3);
      adc.createSubcontext("writegroups", attrs4);
      adc.createSubcontext("deletegroups", attrs5);

      BasicAttributes attrs6 = new BasicAttributes(true);
      BasicAttribute must = new BasicAttribute("MUST");
      BasicAttribute may = new BasicAttribute("MAY");

      attrs6.put("NUMERICOID", "1.2.6.2.2.7.5.4.7.1");
      attrs6.put("NAME", "inetsoftreplet");
      attrs6.put("SUP", "top");
      attrs6.put("STRUCTURAL", "true");

      // The class requires cn and objectclass and allows the six permission lists, which matches
      // what setPermission writes.
      must.add("cn");
      must.add("objectclass");

      may.add("readusers");
      may.add("writeusers");
      may.add("deleteusers");
      may.add("readgroups");
      may.add("writegroups");
      may.add("deletegroups");

      attrs6.put(must);
      attrs6.put(may);

      DirContext adc1 = (DirContext) dc.lookup("ClassDefinition");
      adc1.createSubcontext("inetsoftreplet", attrs6);
   }

   /**
    * Get the encoded resource name.
    */
   protected final String getResourceCn(String resource) {
      // "/" maps to a fixed cn rather than the bare "[2f]" the general rule would give.
      if("/".equals(resource)) {
	 return "[2f]{ROOT_FOLDER}[2f]";
      }

      // Slashes become "[2f]" before escaping, so "/a,b" becomes "[2f]a,b".
      StringBuffer sb = new StringBuffer(
	      resource.replaceAll("/", "[2f]"));

      // remove leading '/'
      while(sb.length() > 0 && sb.charAt(0) == '/') {
	 sb.deleteCharAt(0);
      }

      char start = '\\';

      // Scanning from the end means a backslash inserted at i shifts only characters already
      // visited, so none is escaped twice. The escaped characters are comma, plus, double quote,
      // backslash, less-than, greater-than and semicolon; for example, "[2f]a,b" becomes
      // "[2f]a\,b".
      for(int i = sb.length() - 1; i >= 0; i--) {
	 char ch = sb.charAt(i);

         if(ch == ',' || ch == '+' || ch == '"' || ch == '\\' ||
	    ch == '<' || ch == '>' || ch == ';')
	 {
	    sb.insert(i, start);
	 }
      }

      return sb.toString();
   }

   /**
    * Touch a file to force dependency detection.
    */
   protected void touchFile() {
      DataSpace dataSpace = null;
      OutputStream output = null;

      try {
	 dataSpace = DataSpace.getDataSpace();
	 // The listener is removed before writing so that this instance's own write is not reported to
	 // changeListener.
	 dmgr.removeChangeListener(dataSpace, null, touchFile, changeListener);
	 output = dataSpace.getOutputStream(null, touchFile);
	 // Writes the current time in milliseconds as text, so each touch changes the file.
	 output.write(new String("" + System.currentTimeMillis()).getBytes());
      }
      catch(Exception e) {
	 SreeLog.print(e, SreeLog.ERROR);
      }
      finally {
	 // Once a DataSpace was obtained, the listener is always re-registered, even if the write
	 // failed, and given the file's modification time after this write.
	 if(dataSpace != null) {
	    if(output != null) {
	       dataSpace.releaseOutputStream(output);
	    }

	    long lastModified = dataSpace.getLastModified(null, touchFile);

	    dmgr.addChangeListener(dataSpace, null, touchFile, changeListener,
	       6, lastModified);
	 }
      }
   }

   /**
    * Remove all cached permissions and reconnect.
    */
   public void clear() {
      try {
	 // changeListener calls this. A failed reconnect is logged, not rethrown, leaving the cache
	 // empty and the context null until a later init succeeds.
	 checkParameters();
      }
      catch(Exception e) {
	 SreeLog.print("Could not reload LDAP Provider.  " + e, SreeLog.ERROR);
      }
   }

   /**
    * Authentication change event; nothing to do here.
    */
   public void authenticationChanged(AuthenticationChangeEvent evt) {
   }


   /**
    * Fires for changes to the touch file registered with dmgr, then drops the cache and reconnects
    * via clear.
    */
   protected DataChangeListener changeListener = new DataChangeListener() {
      public void dataChanged(DataChangeEvent e) {
	 SreeLog.print(e.toString(), SreeLog.TRACE);
	 LdapAuthorizationProvider.this.clear();
      }
   };

   /**
    * Close the current context, if any, and drop it.
    */
   private void closeContext() {
      // Close errors are ignored and the field is nulled anyway, so the next init always creates a
      // fresh context.
      try {
	 if(context != null) {
	    context.close();
	 }
      }
      catch(NamingException e) {
	 // ignore
      }

      context = null;
   }

   /**
    * Set by init and cleared by closeContext; public methods call init just before reading it.
    */
   private DirContext context = null;
   /**
    * Maps raw resource strings, not encoded cns, to a Permission or the NULL sentinel; every
    * access synchronizes on the map itself.
    */
   private HashMap permissions = new HashMap();
   /**
    * A distinct Permission instance used only as an identity marker for "no entry".
    */
   private static final Object NULL = new Permission();
   private DataChangeListenerManager dmgr = new DataChangeListenerManager();
   /**
    * Name of the DataSpace file written after each directory change and watched by changeListener.
    */
   protected static final String touchFile = "ldap.tmp";
}
