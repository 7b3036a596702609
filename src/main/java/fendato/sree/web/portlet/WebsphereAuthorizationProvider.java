/*
 * Keeps resource permissions in an in-memory table that is loaded once from the ACL XML file at
 * construction and written back in full after each change. Loading turns every Resource element
 * into a Permission keyed by its name, built from six comma-separated lists: read, write and
 * delete users and roles. setPermission and removePermission update the table and then call
 * saveACL, which writes every entry back to the same configured path. getPermission only reads the
 * table. A missing or unreadable file leaves the table empty and is only logged.
 */
package fendato.sree.web.portlet;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.sree.security.AbstractAuthorizationProvider;
import fendato.sree.security.AuthenticationChangeEvent;
import fendato.sree.security.Permission;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Authorization provider that keeps the resource permissions in the ACL file
 * and writes them back whenever a permission is changed or removed.
 */
public class WebsphereAuthorizationProvider 
	extends AbstractAuthorizationProvider
{
	/**
	 * Constructor.
	 */
	public WebsphereAuthorizationProvider() {
		// Load failures are logged rather than thrown, so the provider is still created with an
		// empty table and getPermission then returns null for every resource.
		try {
			loadACLFile();
		}
		catch(Exception exc) {
			SreeLog.print(exc, SreeLog.ERROR);
		}
	}

	/* (non-Javadoc)
	 * @see fendato.sree.security.AuthorizationProvider#tearDown()
	 */
	public void tearDown() {
	}

	/* (non-Javadoc)
	 * @see fendato.sree.security.AuthorizationProvider#setPermission(java.lang.String, fendato.sree.security.Permission)
	 */
	@Override
	public void setPermission(String res, Permission permission) {
		// A null permission is treated as removal, so setPermission(res, null) acts like
		// removePermission(res); Hashtable would reject a null value in put.
		if(permission == null) {
			permissions.remove(res);
		}
		else {
			permissions.put(res, permission);
		}

		// The whole table is rewritten on each change, not just the changed entry.
		saveACL();
	}

	/* (non-Javadoc)
	 * @see fendato.sree.security.AuthorizationProvider#removePermission(java.lang.String)
	 */
	@Override
	public void removePermission(String res) {
		permissions.remove(res);
		saveACL();
	}

	/* (non-Javadoc)
	 * @see fendato.sree.security.AuthorizationProvider#getPermission(java.lang.String)
	 */
	@Override
	public Permission getPermission(String res) {
		// Hashtable.get throws NullPointerException on a null key, so null is answered here first.
		if(res == null) {
			return null;
		}

		return (Permission) permissions.get(res);
	}

	/**
	 * Load the acl.xml.
	 */
	private void loadACLFile() throws Exception {
		// The path comes from the security.acl.file property, defaulting to acl.xml; saveACL
		// resolves the same property, so reading and writing use one file.
		String aclfile = SreeEnv.getPath("security.acl.file", "acl.xml");
		DataSpace space = DataSpace.getDataSpace();

		// A missing file is logged but not thrown, so the table keeps whatever it held.
		if(aclfile == null || !space.exists(null, aclfile)) {
			SreeLog.print("ACL file: " + aclfile + " does not exist...", 
				SreeLog.ERROR);
			return;
		}

		InputStream input = null;

		try {
			input = SUtil.getInputStream(aclfile);
			Document doc = Tool.parseXML(input);
			NodeList list = null;

			if(input != null) {
				input.close();
			}

			if(doc != null) {
				list = doc.getElementsByTagName("Resource");
			}

			// The null check on list covers a document that did not parse; no entries are loaded
			// then.
			for(int i = 0; list != null && i < list.getLength(); i++) {
				Element elem = (Element) list.item(i);
				String name = elem.getAttribute("name");
				Permission perm = new Permission();

				// Each attribute is split on commas, e.g. r.users="u1,u2" gives a two-element
				// read-user array; saveACL joins with the same separator.
				perm.setReadUsers(Tool.split(elem.getAttribute("r.users"), 
					','));
				perm.setReadRoles(Tool.split(elem.getAttribute("r.roles"), 
					','));
				perm.setWriteUsers(Tool.split(elem.getAttribute("w.users"), 
					','));
				perm.setWriteRoles(Tool.split(elem.getAttribute("w.roles"), 
					','));
				perm.setDeleteUsers(Tool.split(elem.getAttribute("d.users"), 
					','));
				perm.setDeleteRoles(Tool.split(elem.getAttribute("d.roles"), 
					','));
				// A later Resource with the same name replaces an earlier one.
				permissions.put(name, perm);
			}
		}
		finally {
			// The finally block hands the stream back to the DataSpace even when parsing throws.
			space.releaseInputStream(input);
		}
	}

	/**
	 * Save the acl.xml.
	 */
	private synchronized void saveACL() {
		DataSpace space = DataSpace.getDataSpace();
		OutputStream output = null;

		try {
			output = space.getOutputStream(null, SreeEnv.getPath("security.acl.file", "acl.xml"));
			// The writer encodes UTF-8, matching the encoding declared in the header written next.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF8"));
			writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			writer.print("<Registry>\n");
			writer.println("<Version>9.0</Version>");
			Enumeration keys = permissions.keys();
			int cont = 1;
			
			String res;
			Permission perm;
			
			// Hashtable enumeration order is unspecified, so entries can be written in a different
			// order than they were read.
			while (keys.hasMoreElements()) {
				res = (String) keys.nextElement();
				perm = (Permission) permissions.get(res);
				
				// Each list is joined with commas and passed through Tool.escape before going
				// inside its quoted attribute; the element has an empty body.
				writer.print("<Resource name=\"" + Tool.escape(res) + "\" " +
					"r.users=\"" + Tool.escape(SUtil.concat(perm.getReadUsers(), ',')) + 
					"\" r.roles=\"" + Tool.escape(SUtil.concat(perm.getReadRoles(), ',')) + 
					"\" w.users=\"" + Tool.escape(SUtil.concat(perm.getWriteUsers(), ',')) + 
					"\" w.roles=\"" + Tool.escape(SUtil.concat(perm.getWriteRoles(), ',')) +
					"\" d.users=\"" + Tool.escape(SUtil.concat(perm.getDeleteUsers(), ',')) + 
					"\" d.roles=\"" + Tool.escape(SUtil.concat(perm.getDeleteRoles(), ',')) + 
					"\">\n");
				writer.print("</Resource>\n");
				cont++;
			}
			
			writer.print("</Registry>\n");
			// Closing flushes the buffered XML to the output stream before the finally block
			// releases it.
			writer.close();
		}
		catch(Exception exc) {
			// Write errors are only logged, so the caller sees no failure and the table keeps the
			// change even if the file was not updated.
			SreeLog.print(exc, SreeLog.ERROR);
		}
		finally {
			if(space != null) {
				space.releaseOutputStream(output);
			}
		}
	}

	/* (non-Javadoc)
	 * @see fendato.sree.security.AbstractAuthorizationProvider#authenticationChanged(fendato.sree.security.AuthenticationChangeEvent)
	 */
	public void authenticationChanged(AuthenticationChangeEvent event) {
	}

	/**
	 * Maps resource name to Permission; filled by loadACLFile, read by getPermission and
	 * serialized by saveACL.
	 */
	Hashtable permissions = new Hashtable();
}
