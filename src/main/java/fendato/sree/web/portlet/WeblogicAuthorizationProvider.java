/*
 * Keeps resource permissions in an in-memory table loaded from the ACL XML file named by
 * security.acl.file (default acl.xml) through the DataSpace. Each Resource element supplies read,
 * write and delete user and role lists as comma-separated attributes. Every set or remove rewrites
 * the whole file from the table in the same attribute format, so a later load restores it. A
 * missing file leaves the table empty, and load errors are logged by the constructor.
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

public class WeblogicAuthorizationProvider extends AbstractAuthorizationProvider {
	public WeblogicAuthorizationProvider() {
		try {
			loadACLFile();
		}
		catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
	}

	public void tearDown() {
	}

	public void authenticationChanged(AuthenticationChangeEvent evt) {
	}

	public Permission getPermission(String resource) {
		// Hashtable rejects null keys, so this check keeps get from throwing. An unknown resource
		// also gives null.
		if(resource == null) {
			return null;
		}

		return (Permission) permissions.get(resource);
   }

	public void removePermission(String resource) {
		permissions.remove(resource);
		saveACL();
	}

	public void setPermission(String resource, Permission perm) {
		// A null permission removes the entry, since Hashtable cannot store null values. Either
		// way the file is rewritten.
		if(perm == null) {
			permissions.remove(resource);
		}
		else {
			permissions.put(resource, perm);
		}

		saveACL();
   }

	/**
	 * Load ACL file.
	 */
	private void loadACLFile() throws Exception {
		String file = SreeEnv.getPath("security.acl.file", "acl.xml");
		DataSpace space = DataSpace.getDataSpace();

		if(file == null || !space.exists(null, file)) {
			SreeLog.print("ACL file: " + file +
				" does not exist...");
			return;
		}

		InputStream input = null;

		try {
			input = SUtil.getInputStream(file);
			Document doc = Tool.parseXML(input);
			NodeList list = null;

			// The stream is closed right after parsing, once the document is in memory. The
			// finally block still hands the stream back to the DataSpace.
			if(input != null) {
				input.close();
			}

			if(doc != null) {
				list = doc.getElementsByTagName("Resource");
			}

			for(int i = 0; list != null && i < list.getLength(); i++) {
				Element elem = (Element) list.item(i);
				String name = elem.getAttribute("name");
				Permission perm = new Permission();

				perm.setReadUsers(Tool.split(
					elem.getAttribute("r.users"), ','));
				perm.setReadRoles(Tool.split(
					elem.getAttribute("r.roles"), ','));
				perm.setWriteUsers(Tool.split(
					elem.getAttribute("w.users"), ','));
				perm.setWriteRoles(Tool.split(
					elem.getAttribute("w.roles"), ','));
				perm.setDeleteUsers(Tool.split(
					elem.getAttribute("d.users"), ','));
				perm.setDeleteRoles(Tool.split(
					elem.getAttribute("d.roles"), ','));

				// A later Resource element with the same name replaces an earlier one.
				permissions.put(name, perm);
			}
		}
		finally {
			space.releaseInputStream(input);
		}
	}

	/**
	 * Save ACL file.
	 */
	private synchronized void saveACL() {
		// The method is synchronized so two changes cannot interleave their writes to the same
		// file. The writer is closed inside the try, before the stream is released in finally.
		DataSpace space = DataSpace.getDataSpace();
		OutputStream output = null;

		try {
			output = space.getOutputStream(null, SreeEnv.getPath(
				   "security.acl.file", "acl.xml"));
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(
				   output, "UTF8"));
			writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			writer.print("<Registry>\n");
			writer.println("<Version>9.0</Version>");

			int i = 1;
			Enumeration keys = permissions.keys();

			while(keys.hasMoreElements()) {
				String resource = (String) keys.nextElement();
				Permission perm = (Permission) permissions.get(resource);
				// Lists are joined with commas to match the split in loadACLFile. Each value is
				// escaped so quotes or ampersands in names cannot break the attribute.
				writer.print("<Resource name=\"" + escapeAttr(resource) +
								 "\" r.users=\"" +
								 escapeAttr(SUtil.concat(perm.getReadUsers(), ',')) +
								 "\" r.roles=\"" +
								 escapeAttr(SUtil.concat(perm.getReadRoles(), ',')) +
								 "\" w.users=\"" +
								 escapeAttr(SUtil.concat(perm.getWriteUsers(), ',')) +
								 "\" w.roles=\"" +
								 escapeAttr(SUtil.concat(perm.getWriteRoles(), ',')) +
								 "\" d.users=\"" +
								 escapeAttr(SUtil.concat(perm.getDeleteUsers(), ',')) +
								 "\" d.roles=\"" +
								 escapeAttr(SUtil.concat(perm.getDeleteRoles(), ',')) +
								 "\">" + "\n");
				writer.print("</Resource>\n");
				i++;
			}

			writer.print("</Registry>\n");
			writer.close();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
		finally {
			if(space != null) {
				space.releaseOutputStream(output);
			}
		}
	}

	/**
	 * Escape a value for use inside a double-quoted XML attribute.
	 */
	private static String escapeAttr(String value) {
		if(value == null) {
			return null;
		}

		// The ampersand is replaced first so entities added by the later replacements are not
		// escaped again; for example, a"b&c becomes a&quot;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Keyed by resource name and shared by the load, lookup and save methods.
	 */
	Hashtable permissions = new Hashtable();
}
