/*
 * Reads and changes entries in an LDAP directory through JNDI, checks user passwords by binding as
 * the user, and adds a custom access-list attribute set and object class to the server schema.
 * Every operation opens its own InitialDirContext from getEnv, which builds the connection
 * settings from SreeEnv properties, and closes it again in a finally block. The only thing shared
 * between calls is that configuration. The directory.server property picks between two layouts:
 * "iPlanet" searches straight under security.ldap.base, and any other value searches under
 * CN=Users or OU=FendatoEntries below that base. Write operations report a status code (0 on
 * success) and log failures through SreeLog instead of throwing.
 */
package fendato.sree.security.ldap;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 *
 * This class has the methods to access the ldap directory server, including
 * convenient method to authenticate user, and install the fendato schema
 * into the ldap server, etc.
 *
 *
 */

public class LdapUtil {

    /**
     * Status codes returned by addEntry, deleteEntry, updateEntry and installSchema; 0 means
     * success, and each method uses only its own pair of codes.
     */
    final static int  ADD_ENTRY_EXISTS       = 1;
    final static int  ADD_ENTRY_ERROR        = 2;
    final static int  DEL_ENTRY_DOESNT_EXIST = 3;
    final static int  DEL_ENTRY_ERROR        = 4;
    final static int  UPDATE_ENTRY_ERROR     = 5;

    /**
     * Creates the entry dnName with the given attributes; an existing entry gives ADD_ENTRY_EXISTS
     * (1) and any other naming failure gives ADD_ENTRY_ERROR (2).
     */
    public static int addEntry(String dnName, Attributes addAttribs) {
        int state = 0;
        DirContext ctx = null;

        try {
            ctx = new InitialDirContext(getEnv());
            ctx.createSubcontext(dnName, addAttribs);
            SreeLog.print("Added entry " + dnName + ".");
        }
        catch(NameAlreadyBoundException nbe) {
            SreeLog.print("Entry " + dnName + " already exists, no need " +
                        "to add.\n" + nbe.getExplanation());
            state = ADD_ENTRY_EXISTS;
        }
        catch(NamingException ne) {
            state = ADD_ENTRY_ERROR;
            SreeLog.print("Failed to add entry " + dnName +
                        ".\n"+ne.getExplanation());
        }
        finally {
            // Runs on every path, including when the constructor above threw and ctx is still
            // null, which closeContext tolerates.
            closeContext(ctx);
        }
        return(state);
    }

    /**
     * Removes the leaf entry dnName; returns 0, DEL_ENTRY_DOESNT_EXIST (3) or DEL_ENTRY_ERROR (4).
     */
    public static int deleteEntry(String dnName) {
        int state = 0;
        DirContext ctx = null;

        try {
            ctx = new InitialDirContext(getEnv());
            ctx.destroySubcontext(dnName);
            SreeLog.print("Deleted entry " + dnName + ".");
        }
        catch(NameNotFoundException ne) {
            SreeLog.print("Entry " + dnName + " does not exist." + "\n" +
                        ne.getExplanation());
            state = DEL_ENTRY_DOESNT_EXIST;
        }
        catch(NamingException ne) {
            state = DEL_ENTRY_ERROR;
            SreeLog.print("Fail to delete the entry. " + "\n" +
                        ne.getExplanation());
        }
        finally {
            closeContext(ctx);
        }
        return(state);
    }

    /**
     * Applies a REPLACE for each element of mods, which must hold javax.naming.directory.Attribute
     * objects; another element type raises ClassCastException, which is not caught here but still
     * closes the context. An empty list sends a modification with no items.
     */
    public static int updateEntry(String dnName, ArrayList mods) {
        int state = 0;
        DirContext ctx = null;

        try {
            // Replace each of the given attributes of the entry.
            ctx = new InitialDirContext(getEnv());

            ModificationItem[] modIds = new ModificationItem[mods.size()];
            for(int i=0; i<mods.size(); i++) {
                modIds[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
                                          (Attribute)mods.get(i));
            }
            // All items go in one modifyAttributes call, so the server applies the list as a
            // single modify request rather than one request per attribute.
            ctx.modifyAttributes(dnName,modIds);
            SreeLog.print("Modified entry " + dnName + ".");
        }
        catch(NamingException ne) {
            // Any naming failure, such as a missing entry or a rejected value, gives
            // UPDATE_ENTRY_ERROR (5).
            state = UPDATE_ENTRY_ERROR;
            SreeLog.print("Fail to update the entry.\n" + ne.getExplanation());
        }
        finally {
            closeContext(ctx);
        }
        return(state);
    }

    /**
     * Runs the LDAP filter nodeName over the subtree and collects every value of attribute which
     * from results whose objectclass includes objectType, compared without case. Any exception
     * yields an empty array. For example, which="member" and objectType="group" returns the
     * members of each matching group entry.
     */
    public static String[] searchTree(String nodeName, String which,
                                      String objectType) {
        Vector v = new Vector();
        String base = SreeEnv.getProperty("security.ldap.base");

        // On a server other than iPlanet, the base is narrowed to match where each kind of
        // attribute is kept: account names and members under CN=Users, nTGroupMembers under
        // OU=FendatoEntries. Any other attribute keeps the plain base.
        if(!SreeEnv.getProperty("directory.server","").
           equalsIgnoreCase("iPlanet")) {
            if(which.equalsIgnoreCase("samaccountname") ||
               which.equalsIgnoreCase("member"))
                base = "CN=Users," + SreeEnv.getProperty("security.ldap.base");
            else if(which.equalsIgnoreCase("nTGroupMembers"))
                base ="OU=FendatoEntries," +
                    SreeEnv.getProperty("security.ldap.base");
        }

        DirContext ctx = null;
        NamingEnumeration results = null;

        try {
            SearchControls cons = new SearchControls();
            cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctx = new InitialDirContext(getEnv());
            results = ctx.search(base, nodeName, cons);

            if(results == null)
                return new String[0];
            else {
                while(results != null && results.hasMore()) {
                    SearchResult sr = (SearchResult)results.next();
                    Attributes attrs = sr.getAttributes();
                    if(attrs.get("objectclass") != null) {
                        NamingEnumeration obj = attrs.get("objectclass").getAll();
                        while(obj != null && obj.hasMore()) {
                            String item = (String)obj.next();
                            String itemcase = item.toString();

                            // Object classes that do not match are skipped; the first match copies
                            // the values and breaks, so an objectclass listing the same type twice
                            // (for example in two cases) does not add the values twice.
                            if(!itemcase.equalsIgnoreCase(objectType))
                                continue;
                            else {
                                if(attrs.get(which) != null) {
                                    NamingEnumeration attr =
                                        attrs.get(which).getAll();
                                    while (attr != null && attr.hasMore()) {
                                        v.add(attr.next());
                                    }
                                }
                                // Leaves only the objectclass loop; the outer loop goes on to the
                                // next search result.
                                break;
                            }
                        }
                    }
                }
            }

        }
        catch(Exception e) {
            SreeLog.print(e.getMessage());
            return new String[0];
        }
        finally {
            // The enumeration is closed before the context it came from; this also runs on the
            // early returns above.
            closeEnum(results);
            closeContext(ctx);
        }

        if(v.size() < 0)
            return new String[0];

        // Every collected value is cast to String, so which must name an attribute whose values
        // the provider returns as strings.
        String[] array = new String[v.size()];
        for (int i = 0; i<v.size(); i++)
            array[i] = (String)v.elementAt(i);
        return array;
    }

    /**
     * Returns true as soon as any entry matched by filter nodeName has objectType among its object
     * classes, compared without case. A null objectType, no match or any exception gives false.
     */
    public static boolean searchTree(String nodeName, boolean group,
                                     String objectType) {
        String base;
        DirContext ctx = null;
        NamingEnumeration results = null;
        try {
            // Create the search controls
            SearchControls cons = new SearchControls();
            cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctx = new InitialDirContext(getEnv());
            String search = "";

            // Group searches are limited to OU=FendatoEntries under the base.
            if(group) // Group search base
                base = "OU=FendatoEntries," +
                       SreeEnv.getProperty("security.ldap.base");
            else
                base = SreeEnv.getProperty("security.ldap.base");

            // search for objects matching the nodeName filter
            results = ctx.search(base, nodeName, cons);

            // Check the object classes of each result against objectType
            if(results == null)
                return false;
            else { // If a result has the requested object class, return true
                // Results with no attributes are passed over without reading objectclass.
                while(results != null && results.hasMore()) {
                    SearchResult sr = (SearchResult)results.next();
                    Attributes attrs = sr.getAttributes();
                    if(attrs.size() > 0 && objectType != null) {
                        if(attrs.get("objectclass") != null) {
                            NamingEnumeration obj = attrs.get("objectclass").
                               getAll();
                            while(obj != null && obj.hasMore()) {
                                String item = (String)obj.next();
                                String itemcase = item.toString();

                                if(itemcase.equalsIgnoreCase(objectType))
                                    return true;
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            SreeLog.print(e.getMessage());
            return false;
        }
        finally {
            closeEnum(results);
            closeContext(ctx);
        }

        return false;
    }


    // Allow LDAP authentication against the server, it creates a separate
    // environment for DirContext
    public static boolean authenticateUser(String uid, String password) {
        // Checks a password by binding to the server as the user's DN with simple authentication;
        // it gives true only if that bind succeeds.
        String dn;
        String base        = "";
        String ldap_server = "ldap://" +
                          SreeEnv.getProperty("security.ldap.hostname") + ":" +
                          SreeEnv.getProperty("security.ldap.port");

        // A null uid or password, or an empty password, is rejected before any lookup or bind is
        // attempted.
        if(uid == null || password == null || password.length() == 0) {
            SreeLog.print("User " + uid + " authentication failed.");
            return false;
        }

        if(SreeEnv.getProperty("directory.server","").
           equalsIgnoreCase("iPlanet")) {
            // The uid is escaped before it is put into the filter, so characters such as '*' or
            // ')' in it match literally instead of changing the filter.
            dn = getDN("uid=" + escapeFilterValue(uid));

            if(!dn.equals("NO")) {
                // On iPlanet getDN returns the search result's name relative to the search base,
                // so the base is appended to form the full DN. The other branch reads the
                // distinguishedName attribute, which is already complete.
                dn += "," + SreeEnv.getProperty("security.ldap.base");
            }
        }
        else {
            dn = getDN("sAMAccountName=" + escapeFilterValue(uid));
        }

        // "NO" is getDN's marker for no match or a failed lookup.
        if(dn.equals("NO")) {
            SreeLog.print("User " + uid + " is not in this server.");
            return false;
        }

        // This environment is built separately from getEnv so that the bind uses the user's own DN
        // and password rather than the configured service account.
        try {
            /* Set Initial Context Factory */
            Hashtable environment = new Hashtable();
            environment.put(Context.INITIAL_CONTEXT_FACTORY,
                            "com.sun.jndi.ldap.LdapCtxFactory");
            environment.put(Context.PROVIDER_URL, ldap_server);
            environment.put(Context.SECURITY_AUTHENTICATION, "simple");
            environment.put(Context.SECURITY_PRINCIPAL, dn);
            environment.put(Context.SECURITY_CREDENTIALS, password);

            // Constructing the context performs the bind; it is closed at once because only the
            // result of the bind matters.
            DirContext ctx = new InitialDirContext(environment);
            ctx.close();
        }
        catch(NamingException ne) {
            SreeLog.print("User " + uid +
                        " authentication failed.\n" + ne.getExplanation());
            return false;
        }

        return true;
    }

    // Escape the special characters of a search filter value (RFC 4515)
    private static String escapeFilterValue(String value) {
        // Replaces backslash, '*', '(', ')' and NUL with a backslash followed by two hex digits
        // and copies every other character. For example, a*b becomes a\2ab and (x) becomes
        // \28x\29.
        StringBuffer sb = new StringBuffer();

        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            switch(c) {
            // The backslash must be escaped too, or a backslash in the input would be read as the
            // start of an escape.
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

    // Close the context, ignoring a failure to close it
    private static void closeContext(Context ctx) {
        // Close failures are swallowed so that cleanup in a finally block never replaces the
        // method's own result or exception.
        if(ctx != null) {
            try {
                ctx.close();
            }
            catch(NamingException ne) {
            }
        }
    }

    // Close the enumeration, ignoring a failure to close it
    private static void closeEnum(NamingEnumeration en) {
        if(en != null) {
            try {
                en.close();
            }
            catch(NamingException ne) {
            }
        }
    }

    // Get the distinguished name of the entry matching the given filter
    private static String getDN(String uid) {
        // Searches for the single entry matching filter uid and returns its DN, or "NO" if nothing
        // matches or the search fails.
        String name = "NO";
        DirContext ctx = null;

        try {
            if(!SreeEnv.getProperty("directory.server","").
               equalsIgnoreCase("iPlanet")) {
                // Asks only for distinguishedName and searches below CN=Users under the base.
                ctx = new InitialDirContext(getEnv());
                String[] attrIDs = { "distinguishedName"};
                SearchControls sCtrl = new SearchControls();
                sCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                sCtrl.setReturningAttributes(attrIDs);

                Enumeration answer = ctx.search("CN=Users, " +
                                            SreeEnv.getProperty("security.ldap.base"),
                                            uid,sCtrl);
                String strName="";
                // Only the text of the last result is kept, so when several entries match, the
                // last one returned wins.
                while(answer.hasMoreElements()) {
                    strName= answer.nextElement().toString();
                }
                // The DN is cut out of the result's text form. Starting 19 characters past
                // "distinguishedName" skips the 17-character attribute name and the two characters
                // after it, and the final character is dropped. With no result the text is empty,
                // indexOf gives -1 and substring throws; the generic catch then leaves name as
                // "NO".
                name = strName.substring(strName.indexOf("distinguishedName")
                                         + 19, strName.length()-1);
                return name;
            }
            else {
                String base = SreeEnv.getProperty("security.ldap.base");
                SearchControls cons = new SearchControls();
                cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
                ctx = new InitialDirContext(getEnv());
                NamingEnumeration answer=ctx.
                     search(base, uid, cons);

                if(answer == null)
                    return name;
                else {
                    // Takes the first result only. An empty enumeration makes next throw, which
                    // the generic catch logs, and name remains "NO".
                    SearchResult sr = (SearchResult)answer.next();
                    name = sr.getName();
                }
            }
        }
        catch(NamingException ne) {
            SreeLog.print("LDAP - Connection Failed" + ne.getExplanation());
        }
        catch(Exception e) {
            SreeLog.print(e.getMessage());
        }
        finally {
            closeContext(ctx);
        }

        return name;
    }

    /**
     * Treats the schema as installed when the inetsoftreplet object class can be looked up. A
     * missing class makes lookup throw, which is logged and gives false.
     */
    public static boolean checkSchema() {
        DirContext ctx = null;
        DirContext sctx = null;

        try {
            ctx = new InitialDirContext(getEnv());
            sctx = ctx.getSchema("");
            DirContext schema = (DirContext) sctx.lookup("ClassDefinition/"+
                                                         "inetsoftreplet");
            if(schema != null)
                return true;
            else
                return false;
        }
        catch(Exception ne) {
            SreeLog.print(ne.getMessage());
            return false;
        }
        finally {
            // The schema context is closed before the root context it was obtained from.
            closeContext(sctx);
            closeContext(ctx);
        }
    }

    /**
     * Adds six string attribute types to the schema, then the inetsoftreplet class that allows
     * them. The attributes must be created first because the class names them under MAY. The first
     * failure stops the rest, so if some attribute already exists the remaining ones and the class
     * are not created, and the result is ADD_ENTRY_EXISTS.
     */
    public static int installSchema() {
        DirContext ctx;
        int state = 0;

        try {
            // Definition of attributes with attribute OIDs
            Attributes readUsers  = new BasicAttributes(true);
            readUsers.put("NUMERICOID", "readusers-oid");
            readUsers.put("NAME", "readusers");
            // All six attribute definitions use this same SYNTAX and differ only in name and OID.
            readUsers.put("SYNTAX","1.3.6.1.4.1.1466.115.121.1.15");
            readUsers.put("X-ORIGIN", "user defined");

            Attributes writeUsers = new BasicAttributes(true);
            writeUsers.put("NUMERICOID", "writeusers-oid");
            writeUsers.put("NAME", "writeusers");
            writeUsers.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
            writeUsers.put("X-ORIGIN", "user defined");

            Attributes deleteUsers = new BasicAttributes(true);
            deleteUsers.put("NUMERICOID", "deleteusers-oid");
            deleteUsers.put("NAME", "deleteusers");
            deleteUsers.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
            deleteUsers.put("X-ORIGIN", "user defined");

            Attributes readGroups = new BasicAttributes(true);
            readGroups.put("NUMERICOID", "readgroups-oid");
            readGroups.put("NAME", "readgroups");
            readGroups.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
            readGroups.put("X-ORIGIN", "user defined");

            Attributes writeGroups = new BasicAttributes(true);
            writeGroups.put("NUMERICOID", "writegroups-oid");
            writeGroups.put("NAME", "writegroups");
            writeGroups.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
            writeGroups.put("X-ORIGIN", "user defined");

            Attributes deleteGroups = new BasicAttributes(true);
            deleteGroups.put("NUMERICOID", "deletegroups-oid");
            deleteGroups.put("NAME", "deletegroups");
            deleteGroups.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
            deleteGroups.put("X-ORIGIN", "user defined");

            ctx = new InitialDirContext(getEnv());
            DirContext sctx = ctx.getSchema("");
            DirContext schema = (DirContext)sctx.lookup("AttributeDefinition");
            schema.createSubcontext("readusers", readUsers);
            schema.createSubcontext("writeusers", writeUsers);
            schema.createSubcontext("deleteusers", deleteUsers);
            schema.createSubcontext("readgroups", readGroups);
            schema.createSubcontext("writegroups", writeGroups);
            schema.createSubcontext("deletegroups", deleteGroups);

            // The definition of objectclass with its allowed attributes
            // grouped by MUST and MAY
            Attributes inetsoftreplet = new BasicAttributes(true);

            // MUST and MAY are multi-valued attributes listing required and optional attribute
            // names for the class.
            Attribute must =  new BasicAttribute("MUST");
            Attribute may = new BasicAttribute("MAY");

            inetsoftreplet.put("NUMERICOID", "inetsoftreplet-oid");
            inetsoftreplet.put("NAME","inetsoftreplet");
            inetsoftreplet.put("SUP", "top");
            // The class is declared structural and derives from top, the root of the class
            // hierarchy.
            inetsoftreplet.put("STRUCTURAL", "true");
            must.add("cn");
            must.add("objectclass");

            may.add("readusers");
            may.add("writeusers");
            may.add("deleteusers");
            may.add("readgroups");
            may.add("writegroups");
            may.add("deletegroups");

            inetsoftreplet.put(must);
            inetsoftreplet.put(may);

            // A fresh schema context is fetched here, so sctx above is used only for the attribute
            // definitions.
            DirContext oclass = (DirContext)ctx.getSchema("").lookup("ClassDefinition");
            oclass.createSubcontext("inetsoftreplet", inetsoftreplet);
        }
        catch(NameAlreadyBoundException nbe) {
            SreeLog.print("Entry already exists, no need " +
                        "to add.\n" + nbe.getExplanation());
            state = ADD_ENTRY_EXISTS;
        }
        catch(NamingException ne) {
            state = ADD_ENTRY_ERROR;
            SreeLog.print("Failed to add the entry.\n"+ne.getExplanation());
        }
        return(state);
    }

    /**
     * Build the JNDI environment used to connect to the configured server.
     */
    private static Hashtable getEnv() {
        // The service account is chosen in order: CN=<username> on iPlanet; CN=<username>,<base>
        // when a username and base are set; CN=directory manager on iPlanet without a username;
        // otherwise CN=administrator,CN=users,<base>.
        Hashtable env = new Hashtable();
        String ldap_server = "ldap://" +
                          SreeEnv.getProperty("security.ldap.hostname")+ ":" +
                          SreeEnv.getProperty("security.ldap.port");
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldap_server);

        // Read without a default, so this may be null; every test on it below checks for null
        // first.
        String serverName = SreeEnv.getProperty("directory.server");

        String ldapuser = SreeEnv.getProperty("security.ldap.username");
        String password = SreeEnv.getProperty("security.ldap.password");
        String ldapbase = SreeEnv.getProperty("security.ldap.base");

        if(ldapuser!=null && !ldapuser.equals("") &&
           serverName != null && serverName.equalsIgnoreCase("iPlanet"))
            env.put(Context.SECURITY_PRINCIPAL,"CN="+ldapuser);
        else if(ldapuser!=null && !ldapuser.equals("") && ldapbase != null &&
                !ldapbase.equals(""))
            env.put(Context.SECURITY_PRINCIPAL,"CN="+ldapuser+","+ldapbase);
        else if(serverName != null && serverName.equalsIgnoreCase("iPlanet"))
            env.put(Context.SECURITY_PRINCIPAL,"CN=directory manager");
        else
            env.put(Context.SECURITY_PRINCIPAL, "CN=administrator,CN=users,"+
                    SreeEnv.getProperty("security.ldap.base"));

        // The fallback applies only when security.ldap.password is absent; an empty value is used
        // as it is.
        if(password == null)
            password = SreeEnv.getProperty("administrator.password");

        // The environment sets no SECURITY_AUTHENTICATION; only the principal and credentials are
        // given, and authenticateUser sets "simple" explicitly for its own bind.
        env.put(Context.SECURITY_CREDENTIALS, password);

        return env;
    }

    /**
     * Verify the configuration.
     * @return true if the configuration is correct.
     */
    public static boolean verifyEnv() {
        InitialDirContext ctx = null;

        try {
            // Creating the context performs the bind and reading the schema makes a request with
            // those credentials. True only if both succeed; an opened context is always closed.
            ctx = new InitialDirContext(getEnv());
            ctx.getSchema("").close();
            ctx.close();
            return true;
        }
        catch(NamingException ex) {
            // getExplanation gives the naming exception's detail text for the log, such as an
            // unreachable host or rejected credentials.
            SreeLog.print("Failed to connect.\n" + ex.getExplanation());
            return false;
        }
        finally {
            closeContext(ctx);
        }
    }

}
