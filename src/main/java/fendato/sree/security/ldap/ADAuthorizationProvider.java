/*
 * Sets up report permission storage in an Active Directory server over JNDI. createContext reads
 * the LDAP settings, binds at the server root and fills rootDn and permissionsDirectory. It must
 * run before initInstance, installSchema or getPermissionsDirectory, because they read those
 * fields. initInstance makes sure the permissions organizational unit exists. installSchema adds
 * six multi-valued permission attributes and an object class that may hold them, and asks the
 * server to refresh its schema after each stage.
 */
package fendato.sree.security.ldap;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

public class ADAuthorizationProvider extends LdapAuthorizationProvider {
   /**
    * Create a new naming context for use in resolving the resource.
    */
   protected DirContext createContext() throws NamingException {
      // The root DN is appended to both the permissions folder and the administrator DN; for
      // example "dc=example,dc=com" gives "ou=Report Permissions,dc=example,dc=com".
      rootDn = SreeEnv.getProperty("security.ldap.rootdn", "");
      // The permissions folder is a full DN because the provider URL below names no base DN, so
      // lookups from this context start at the server root.
      permissionsDirectory = "ou=Report Permissions," + rootDn;

      // set up environment for creating initial context
      Hashtable env = new Hashtable();

      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

      String host = SreeEnv.getProperty("security.ldap.host", "localhost");
      String port = SreeEnv.getProperty("security.ldap.port", "389");

      env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);

      // Only the exact value "true" selects an anonymous bind; any other value binds as the
      // administrator.
      if(SreeEnv.getProperty("security.ldap.anonymous", "false").equals("true")) {
         env.put(Context.SECURITY_AUTHENTICATION, "none");
      }
      else {
         String base;

         base = SreeEnv.getProperty("security.ldap.administrator",
            "cn=Administrator,cn=Users");
         // The administrator setting is relative to the root DN; with the default and rootDn
         // "dc=example,dc=com" the principal is "cn=Administrator,cn=Users,dc=example,dc=com".
         String base_dir = base + ',' + rootDn;
         String passwd = SreeEnv.getPassword("security.ldap.password");

         // A missing password becomes an empty string rather than a null credential in the
         // environment.
         if(passwd == null) {
            passwd = "";
         }

         env.put(Context.SECURITY_AUTHENTICATION, "simple");
         env.put(Context.SECURITY_PRINCIPAL, base_dir);
         env.put(Context.SECURITY_CREDENTIALS, passwd);
      }

      return new InitialDirContext(env);
   }

   /**
    * Initialize the LDAP server.
    */
   protected void initInstance(DirContext root_ctx) throws NamingException {
      // Returns early when the folder already exists. A NameNotFoundException from the lookup
      // means it is absent and falls through to creation; any other NamingException propagates.
      try {
         if(root_ctx.lookup(permissionsDirectory) != null) {
            return;
         }
      }
      catch(NameNotFoundException ex) {
         // disregard exception
      }

      SreeLog.print("Creating permissions folder", SreeLog.INFO);

      // The true argument makes attribute IDs case-insensitive. The folder is an
      // organizationalUnit, which the permission class defined in installSchema lists as its only
      // possible superior.
      Attributes attrs = new BasicAttributes(true);
      attrs.put("ou", "Report Permissions");
      attrs.put("objectClass", "organizationalUnit");
      attrs.put("description", "Container for all report permission entries");
      // Created from the root-bound context, so it uses the full DN held in permissionsDirectory.
      root_ctx.createSubcontext(permissionsDirectory, attrs);
   }

   /**
    * Install the appropriate schema into the LDAP server.
    */
   protected void installSchema(DirContext root_ctx) throws NamingException {
      // This is the schema container for the domain, for example
      // "CN=Schema,CN=Configuration,dc=example,dc=com".
      String shortSchemaDir = "CN=Schema,CN=Configuration," +
         rootDn;
      // The empty name yields a context on the same root; its environment supplies the URL and
      // credentials reused for the schema connection.
      DirContext schema_ctx = (DirContext) root_ctx.lookup("");
      String url = String.valueOf(schema_ctx.getEnvironment().get(Context.PROVIDER_URL));
      url = url + '/' + shortSchemaDir;

      Hashtable hashTable = schema_ctx.getEnvironment();
      hashTable.put("java.naming.provider.url", url);
      // The lookup context is closed before it is replaced; the replacement is closed in the
      // finally block, even when a create call fails.
      schema_ctx.close();
      schema_ctx = new InitialDirContext(hashTable);

      try {

      // The six attribute definitions differ only in name, ID suffix and description.
      // isSingleValued FALSE lets one permission entry hold many values of the same attribute.
      Attributes attributes = new BasicAttributes(true);
      attributes.put("cn", "readusers");
      attributes.put("lDAPDisplayName", "readusers");
      attributes.put("adminDescription", "readusers");
      attributes.put("name", "readusers");
      attributes.put("attributeID", "1.2.840.113556.1.8000.1291.1.1");
      attributes.put("attributeSyntax", "2.5.5.12");
      attributes.put("description", "Users that have permission to read a resource.");
      // distinguishedName and objectCategory are built on the same schema DN as the URL, so they
      // must stay in step with shortSchemaDir.
      attributes.put("distinguishedName", "CN=readusers," + shortSchemaDir);
      attributes.put("isSingleValued", "FALSE");
      attributes.put("objectCategory", "CN=Attribute-Schema," + shortSchemaDir);
      attributes.put("objectClass", "attributeSchema");
      attributes.put("oMSyntax", "64");
      attributes.put("searchFlags", "0");
      attributes.put("systemOnly", "FALSE");

      Attributes attributes2 = new BasicAttributes(true);
      attributes2.put("cn", "writeusers");
      attributes2.put("lDAPDisplayName", "writeusers");
      attributes2.put("adminDescription", "writeusers");
      attributes2.put("name", "writeusers");
      attributes2.put("attributeID", "1.2.840.113556.1.8000.1291.1.2");
      attributes2.put("attributeSyntax", "2.5.5.12");
      attributes2.put("description", "Users that have permission to write a resource.");
      attributes2.put("distinguishedName", "CN=writeusers," + shortSchemaDir);
      attributes2.put("isSingleValued", "FALSE");
      attributes2.put("objectCategory", "CN=Attribute-Schema," + shortSchemaDir);
      attributes2.put("objectClass", "attributeSchema");
      attributes2.put("oMSyntax", "64");
      attributes2.put("searchFlags", "0");
      attributes2.put("systemOnly", "FALSE");

      Attributes attributes3 = new BasicAttributes(true);
      attributes3.put("cn", "deleteusers");
      attributes3.put("lDAPDisplayName", "deleteusers");
      attributes3.put("adminDescription", "deleteusers");
      attributes3.put("name", "deleteusers");
      attributes3.put("attributeID", "1.2.840.113556.1.8000.1291.1.3");
      attributes3.put("attributeSyntax", "2.5.5.12");
      attributes3.put("description", "Users that have permission to delete a resource.");
      attributes3.put("distinguishedName", "CN=deleteusers," + shortSchemaDir);
      attributes3.put("isSingleValued", "FALSE");
      attributes3.put("objectCategory", "CN=Attribute-Schema," + shortSchemaDir);
      attributes3.put("objectClass", "attributeSchema");
      attributes3.put("oMSyntax", "64");
      attributes3.put("searchFlags", "0");
      attributes3.put("systemOnly", "FALSE");

      Attributes attributes4 = new BasicAttributes(true);
      attributes4.put("cn", "readgroups");
      attributes4.put("lDAPDisplayName", "readgroups");
      attributes4.put("adminDescription", "readgroups");
      attributes4.put("name", "readgroups");
      attributes4.put("attributeID", "1.2.840.113556.1.8000.1291.1.4");
      attributes4.put("attributeSyntax", "2.5.5.12");
      attributes4.put("description", "Users that have permission to read a resource.");
      attributes4.put("distinguishedName", "CN=readgroups," + shortSchemaDir);
      attributes4.put("isSingleValued", "FALSE");
      attributes4.put("objectCategory", "CN=Attribute-Schema," + shortSchemaDir);
      attributes4.put("objectClass", "attributeSchema");
      attributes4.put("oMSyntax", "64");
      attributes4.put("searchFlags", "0");
      attributes4.put("systemOnly", "FALSE");

      Attributes attributes5 = new BasicAttributes(true);
      attributes5.put("cn", "writegroups");
      attributes5.put("lDAPDisplayName", "writegroups");
      attributes5.put("adminDescription", "writegroups");
      attributes5.put("name", "writegroups");
      attributes5.put("attributeID", "1.2.840.113556.1.8000.1291.1.5");
      attributes5.put("attributeSyntax", "2.5.5.12");
      attributes5.put("description", "Users that have permission to write a resource.");
      attributes5.put("distinguishedName", "CN=writegroups," + shortSchemaDir);
      attributes5.put("isSingleValued", "FALSE");
      attributes5.put("objectCategory", "CN=Attribute-Schema," + shortSchemaDir);
      attributes5.put("objectClass", "attributeSchema");
      attributes5.put("oMSyntax", "64");
      attributes5.put("searchFlags", "0");
      attributes5.put("systemOnly", "FALSE");

      Attributes attributes6 = new BasicAttributes(true);
      attributes6.put("cn", "deletegroups");
      attributes6.put("lDAPDisplayName", "deletegroups");
      attributes6.put("adminDescription", "deletegroups");
      attributes6.put("name", "deletegroups");
      attributes6.put("attributeID", "1.2.840.113556.1.8000.1291.1.6");
      attributes6.put("attributeSyntax", "2.5.5.12");
      attributes6.put("description", "Users that have permission to delete a resource.");
      attributes6.put("distinguishedName", "CN=deletegroups," + shortSchemaDir);
      attributes6.put("isSingleValued", "FALSE");
      attributes6.put("objectCategory", "CN=Attribute-Schema," + shortSchemaDir);
      attributes6.put("objectClass", "attributeSchema");
      attributes6.put("oMSyntax", "64");
      attributes6.put("searchFlags", "0");
      attributes6.put("systemOnly", "FALSE");

      // createSubcontext throws a NamingException if an entry of that name already exists, so a
      // repeat run stops at the first existing attribute and creates nothing after it.
      schema_ctx.createSubcontext("cn=readusers", attributes);
      schema_ctx.createSubcontext("cn=writeusers", attributes2);
      schema_ctx.createSubcontext("cn=deleteusers", attributes3);
      schema_ctx.createSubcontext("cn=readgroups", attributes4);
      schema_ctx.createSubcontext("cn=writegroups", attributes5);
      schema_ctx.createSubcontext("cn=deletegroups", attributes6);

      // The attributes are flushed before the class below is created, since that class names them
      // in mayContain.
      flushSchema(root_ctx);

      // Entries of this class require cn, may hold the six permission attributes, and can only be
      // placed under an organizationalUnit, such as the folder created by initInstance.
      Attributes attrs = new BasicAttributes(true);
      attrs.put("objectClass", "classSchema");
      attrs.put("defaultHidingValue", "FALSE");
      attrs.put("governsID", "1.2.840.113556.1.8000.1291.2.1");
      attrs.put("lDAPDisplayName", "inetsoftreplet");
      attrs.put("mustContain", "cn");
      attrs.put("objectClassCategory", "1");
      attrs.put("systemOnly", "FALSE");
      attrs.put("subclassOf", "top");
      attrs.put("possSuperiors", "organizationalUnit");
      attrs.put("description", "Container for report permissions.");

      // This is one attribute with six values, and each value must match the lDAPDisplayName of an
      // attribute created above.
      Attribute mays = new BasicAttribute("mayContain");
      mays.add("readusers");
      mays.add("writeusers");
      mays.add("deleteusers");
      mays.add("readgroups");
      mays.add("writegroups");
      mays.add("deletegroups");
      attrs.put(mays);
      schema_ctx.createSubcontext("cn=inetsoftreplet", attrs);
      // A second flush follows the class creation, so the class is refreshed in the same way as
      // the attributes.
      flushSchema(root_ctx);
      }
      finally {
         schema_ctx.close();
      }
   }

   /**
    * Adds schemaUpdateNow=1 to the entry at the empty name. For the root context from
    * createContext this is the server's root entry, and Active Directory reloads its schema cache
    * when the attribute is written there.
    */
   private void flushSchema(DirContext initCtx) throws NamingException {
      ModificationItem[] modItems = new ModificationItem[1];
      Attribute modAttr = new BasicAttribute("schemaUpdateNow", "1");
      modItems[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, modAttr);
      initCtx.modifyAttributes("", modItems);
   }

   /**
    * Get the permissions directory dn.
    */
   protected String getPermissionsDirectory() {
      return permissionsDirectory;
   }

   /**
    * Both fields stay null until createContext fills them.
    */
   private String rootDn = null; // Root directory
   private String permissionsDirectory = null; // Directory to store restricted resources
}
