package fendato.sree.security;

import fendato.sree.SreeLog;
import fendato.uql.util.Identity;
import fendato.util.Tool;
import fendato.util.team.TeamClient;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * RemoteAuthenticationProvider connects to a remote authentication provider.
 */
class RemoteAuthenticationProvider extends AbstractAuthenticationProvider {
    /**
     * Create an remote authentication provider.
     */
    public RemoteAuthenticationProvider(String url, String org, String pwd) {
	// org and pwd are the credentials sent with every request to the server at url.
	this.url = url;
	this.user = org;
	this.pass = pwd;
    }

    /**
     * Tear down the provider.
     */
    public void tearDown() {
    }

    /**
     * Get the specified user.
     * @param name user name.
     * @return User object, or null if no the user is not found.
     */
    @Override
    public User getUser(String name) {
	// The type codes 0, 1 and 2 select user, group or role. The result is null when the lookup or
	// parse fails.
	Identity identity = getIdentity(name, Identity.USER);
	return (User) identity;
    }

    /**
     * Get the specified group.
     * @param name group name.
     * @return Group object, or null if no the group is not found.
     */
    @Override
    public Group getGroup(String name) {
	Identity identity = getIdentity(name, Identity.GROUP);
	return (Group) identity;
    }

    /**
     * Get all user names.
     */
    @Override
    public String[] getUsers() {
	// With a null argument, no CDATA body is sent, so the server returns all names.
	return getValues("getUsers", null);
    }

    /**
     * Get all users of a role.
     */
    @Override
    public String[] getUsers(String role) {
	return getValues("getUsers", role);
    }

    /**
     * Get all emails of a user.
     */
    @Override
    public String[] getEmails(String user) {
	return getValues("getEmails", user);
    }

    /**
     * Get all individual user names.
     */
    @Override
    public String[] getIndividualUsers() {
	return getValues("getIndividualUsers", null);
    }

    /**
     * Get all roles of a user.
     */
    @Override
    public String[] getRoles(String user) {
	return getValues("getRoles", user);
    }

    /**
     * Get all role names.
     */
    @Override
    public String[] getRoles() {
	return getValues("getRoles", null);
    }

    /**
     * Get the specified role.
     * @param name role name.
     * @return Role, or null if the role is not found.
     */
    @Override
    public Role getRole(String name) {
	Identity identity = getIdentity(name, Identity.ROLE);
	return (Role) identity;
    }

    /**
     * Get all group names.
     */
    @Override
    public String[] getGroups() {
	return getValues("getGroups", null);
    }

    /**
     * Authenticate the organization with the specified ticket.
     * @param org organization name.
     * @param obj ticket.
     */
    public boolean authenticate(String org, Object obj) {
	if(obj == null) {
	    SreeLog.print("Ticket is null: cannot authenticate.", SreeLog.ERROR);
	    return false;
	}

	// A ticket may arrive in string form and is parsed into a DefaultTicket.
	if(!(obj instanceof DefaultTicket)) {
	    obj = DefaultTicket.parse(obj.toString());
	}

	String user = ((DefaultTicket) obj).getName();
	String pass = ((DefaultTicket) obj).getPassword();
	// A new connection is opened for each call and closed in the finally block.
	TeamClient client =
	    new TeamClient(url, this.user, this.pass, "security", "authenticate");

	if(!client.isOK()) {
	    SreeLog.print("Security provider error: " + client.getError(),
			SreeLog.ERROR);
	    return false;
	}

	try {
	    PrintWriter writer = client.getWriter();

	    client.printXMLHeader();
	    writer.println("<authenticate>");
	    // The organization goes in <user>, and the ticket's name goes in <userid>.
	    writer.println("<user><![CDATA[" + cdata(org) + "]]></user>");
	    writer.println("<userid><![CDATA[" + cdata(user) + "]]></userid>");
	    writer.println("<password><![CDATA[" + cdata(pass) + "]]></password>");
	    writer.println("</authenticate>");
	    client.sendReceive();

	    if(!client.isOK()) {
		SreeLog.print("Security provider error: " + client.getError(),
			    SreeLog.ERROR);
		return false;
	    }
	    else {
		Document doc = Tool.parseXML(client.getInputStream());
		Element root = doc.getDocumentElement();
		// Only an exact "true" result grants access. A missing attribute, any other value, or an
		// error gives false.
		return "true".equals(Tool.getAttribute(root, "result"));
	    }
	}
	catch(Exception ex) {
	    SreeLog.print(ex, SreeLog.ERROR);
	    return false;
	}
	finally {
	    client.close();
	}
    }

    /**
     * Get array of values by invoking in the security server.
     */
    private String[] getValues(String name, String arg) {
	// Returns an empty array, never null, when the server cannot be reached or reports an error.
	String[] arr = new String[0];
	Element root = search("getValues", name, arg);

	if(root != null) {
	    NodeList nodes = Tool.getChildNodesByTagName(root, "item");
	    arr = new String[nodes.getLength()];

	    for(int i = 0; i < nodes.getLength(); i++) {
		arr[i] = Tool.getValue((Element) nodes.item(i));
	    }
	}

	return arr;
    }

    /**
     * Search information from the server.
     */
    private Element search(String service, String name, String arg) {
	// Returns null after logging at level 4 on any connection, server or parse failure.
	TeamClient client =
	    new TeamClient(url, this.user, this.pass, "security", service);

	if(!client.isOK()) {
	    SreeLog.print("Security provider error: " + client.getError(),
			SreeLog.ERROR);
	    return null;
	}

	try {
	    PrintWriter writer = client.getWriter();
	    client.printXMLHeader();
	    writer.println("<root method=\"" + name + "\">");

	    if(arg != null) {
		writer.println("<![CDATA[" + cdata(arg) + "]]>");
	    }

	    writer.println("</root>");
	    client.sendReceive();

	    if(!client.isOK()) {
		SreeLog.print("Security provider error: " + client.getError(),
			    SreeLog.ERROR);
		return null;
	    }
	    else {
		Document doc = Tool.parseXML(client.getInputStream());
		Element root = doc.getDocumentElement();
		return root;
	    }
	}
	catch(Exception ex) {
	    SreeLog.print(ex, SreeLog.ERROR);
	    return null;
	}
	finally {
	    client.close();
	}
    }

    /**
     * Get the identity of a name.
     * @param name an identity name.
     * @param type an identity type, 0 = user, 1 = group, 2 = role.
     * @return an Identity object.
     */
    private Identity getIdentity(String name, int type) {
	// The argument joins the name and type code with a comma. For example, group "sales" is sent
	// as "sales,1".
	Element root = search("getIdentity", "getIdentity", name + "," + type);

	if(root != null) {
	    // The response root wraps an identityInfo element that holds the identity.
	    root = Tool.getChildNodeByTagName(root, "identityInfo");
	    IdentityInfo info = new IdentityInfo();

	    try {
		info.parseXML(root);
		return info.getIdentity();
	    }
	    catch(Exception ex) {
		SreeLog.print(ex, SreeLog.ERROR);
		return null;
	    }
	}
	else {
	    return null;
	}
    }

    /**
     * Split any CDATA terminator so the value stays inside its CDATA section.
     */
    private static String cdata(String s) {
	return s == null ? null : s.replace("]]>", "]]]]><![CDATA[>");
    }

    private String url;
    private String pass;
    private String user;
}
