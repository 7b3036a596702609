package fendato.util.team;

import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Time;

import org.w3c.dom.Element;

/**
 * Lock structure.
 */
public class Lock implements Serializable, XMLSerializable {
	/**
	 * A no-argument form, filled in later by parseXML.
	 */
	public Lock() {
	}

	/**
	 * Constructor.
	 */
	public Lock(String type, String path, String addr, String user, long ts) {
		this.type = type;
		this.path = path;
		this.addr = addr;
		this.user = user;
		this.ts = ts;
	}

	/**
	 * Get the lock type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Get the lock path.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Get the lock client address(hostname).
	 */
	public String getAddr() {
		return addr;
	}

	/**
	 * Get the username associated with this lock.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Get the lock timestamp.
	 */
	public long lastModified() {
		return ts;
	}

	/**
	 * Only type and path are hashed, matching equals.
	 */
	public int hashCode() {
		int hval = type == null ? 17 : type.hashCode();
		return hval ^ (path == null ? 107 : path.hashCode());
	}

	/**
	 * Two locks on the same object are equal whatever their owner or time, so a set holds at most
	 * one lock per path.
	 */
	public boolean equals(Object obj) {
		if(!(obj instanceof Lock)) {
			return false;
		}

		Lock lock = (Lock) obj;
		return Tool.equals(type, lock.type) && Tool.equals(path, lock.path);
	}

	/**
	 * Write XML text of this object into writer.
	 * @param writer the specified writer.
	 */
	public void writeXML(PrintWriter writer) {
		writer.println("<lock ts=\"" + ts + "\" type=\"" + type + "\">");
		writeCDATA(writer, "path", path);
		writeCDATA(writer, "addr", addr);
		writeCDATA(writer, "user", user);
		writer.println("</lock>");
	}

	/**
	 * Parse XML text of this object to recreate this object.
	 * @param elem the specified element whose content is parsed.
	 */
	public void parseXML(Element elem) {
		// A non-numeric ts attribute makes Long.parseLong throw NumberFormatException.
		ts = Long.parseLong(Tool.getAttribute(elem, "ts"));
		type = Tool.getAttribute(elem, "type");
		path = Tool.getValue(Tool.getChildNodeByTagName(elem, "path"));
		addr = Tool.getValue(Tool.getChildNodeByTagName(elem, "addr"));
		user = Tool.getValue(Tool.getChildNodeByTagName(elem, "user"));
	}

	public Object clone() {
		return new Lock(type, path, addr, user, ts);
	}

	/**
	 * String representation of this object.
	 */
	public String toString() {
		return Catalog.getCatalog().getString("Locked by") + " " + user + "["
				+ addr + "] " + Catalog.getCatalog().getString("at") + " "
				+ new Time(ts);
	}

	private void writeCDATA(PrintWriter writer, String tag, String val) {
		writer.print("<" + tag + ">");
		// The value is written inside CDATA without further change.
		writer.print("<![CDATA[" + val + "]]>");
		writer.println("</" + tag + ">");
	}

	private String type;
	private String path;
	private String addr;
	private String user;
	private long ts;
}
