/*
 * Answers permission queries by forwarding them to a remote security service through TeamClient,
 * and rejects any change to permissions with a RuntimeException. Each request opens a client with
 * the stored url and credentials, writes an XML request after the header, calls sendReceive and
 * parses the XML reply. The client is closed in finally whether the call succeeds or fails. Any
 * client error or exception is logged and turned into a null permission or an empty array rather
 * than thrown.
 */
package fendato.sree.security;

import fendato.sree.SreeLog;
import fendato.util.Tool;
import fendato.util.team.TeamClient;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * RemoteAuthorizationProvider connects to a remote authorization provider.
 */
class RemoteAuthorizationProvider extends AbstractAuthorizationProvider {
    /**
     * Create an remote authorization provider.
     */
    public RemoteAuthorizationProvider(String url, String org, String pwd) {
	// The org argument is kept as the user name sent with every request, alongside the password.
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
     * Set the resource permission. This method is not supported.
     */
    @Override
    public void setPermission(String resource, Permission perm) {
        throw new RuntimeException("setPermission not supported");
    }

    /**
     * Remove the resource permission. This method is not supported.
     */
    @Override
    public void removePermission(String resource) {
        throw new RuntimeException("removePermission not supported");
    }

    /**
     * Get the resource permission.
     */
    @Override
    public Permission getPermission(String resource) {
	TeamClient client =
	    new TeamClient(url, user, pass, "security", "getPermission");

	// A client that failed to set up yields null, the same result as a resource with no
	// permission.
	if(!client.isOK()) {
	    SreeLog.print("Security provider error: " + client.getError(),
			SreeLog.ERROR);
	    return null;
	}

	try {
	    PrintWriter writer = client.getWriter();

	    client.printXMLHeader();
	    writer.println("<resource>"
			    + "<![CDATA[" + resource + "]]></resource>");
	    client.sendReceive();

	    if(!client.isOK()) {
		SreeLog.print("Security provider error: " + client.getError(),
			    SreeLog.ERROR);
		return null;
	    }
	    else {
		Document doc = Tool.parseXML(client.getInputStream());
		Element root = doc.getDocumentElement();

		String result = Tool.getAttribute(root, "result");

		// The server marks an absent permission with result="null"; any other value falls through
		// to parsing.
		if("null".equals(result)) {
		    return null;
		}

		Permission perm = new Permission();
		NodeList nodes = root.getChildNodes();

		// Only the first element child of the root is parsed, and text nodes such as whitespace
		// are skipped; if there is no element child, an empty Permission is returned.
		for(int i = 0; i < nodes.getLength(); i++) {
		    if(nodes.item(i) instanceof Element) {
			perm.parseXML((Element) nodes.item(i));
			break;
		    }
		}

		return perm;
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
     * Called when the server state is changed.
     */
    public void authenticationChanged(AuthenticationChangeEvent e) {
	// do nothing
    }

    /**
     * Get array of values by invoking in the security server.
     */
    private String[] getValues(String name, String arg) {
	TeamClient client =
	    new TeamClient(url, user, pass, "security", "getValues");
	// Preset to an empty array so every failure path returns zero names rather than null.
	String[] arr = new String[0];

	if(!client.isOK()) {
	    SreeLog.print("Security provider error: " + client.getError(),
			SreeLog.ERROR);
	    return arr;
	}

	try {
	    PrintWriter writer = client.getWriter();

	    client.printXMLHeader();
	    writer.println("<root method=\"" + name + "\">");

	    // A null arg sends an empty root element, for queries that take no argument.
	    if(arg != null) {
		writer.println("<![CDATA[" + arg + "]]>");
	    }

	    writer.println("</root>");
	    client.sendReceive();

	    if(!client.isOK()) {
		SreeLog.print("Security provider error: " + client.getError(),
			    SreeLog.ERROR);
		return arr;
	    }
	    else {
		Document doc = Tool.parseXML(client.getInputStream());
		Element root = doc.getDocumentElement();
		NodeList nodes = Tool.getChildNodesByTagName(root, "item");
		arr = new String[nodes.getLength()];

		for(int i = 0; i < nodes.getLength(); i++) {
		    arr[i] = Tool.getValue((Element) nodes.item(i));
		}

		return arr;
	    }
	}
	catch(Exception ex) {
	    SreeLog.print(ex, SreeLog.ERROR);
	    return arr;
	}
	finally {
	    client.close();
	}
    }

    private String url;
    private String pass;
    private String user;
}
