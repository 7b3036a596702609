package fendato.util.team;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * LockRequest represents a lock request on the specified item of a repository.
 */
public class LockRequest implements Serializable, XMLSerializable {
   /**
    * Create a lock request.
    */
   public LockRequest() {
   }

   /**
    * Create a lock request for the specified item.
    */
   public LockRequest(String type, String path, String addr, String user) {
      // A wait of 0 means the request does not wait when the item is already locked.
      this(type, path, addr, user, 0);
   }

   /**
    * Create a lock request for the specified item.
    */
   public LockRequest(String type, String path, String addr, String user,
                      long wait) {
      // Requests created without the flag count as manual, so LockServant.doUnlock() leaves them
      // locked.
      this(type, path, addr, user, wait, true);
   }

   /**
    * Create a lock request for the specified item.
    */
   public LockRequest(String type, String path, String addr, String user,
                      long wait, boolean manual) {
      this.type = type;
      this.path = path;
      this.addr = addr;
      this.user = user;
      this.wait = wait;
      this.manual = manual;
   }

   /**
    * Get the repository type.
    */
   public String getType() {
      return type;
   }

   /**
    * Get the item path in the repository.
    */
   public String getPath() {
      return path;
   }

   /**
    * Get the address that owns the lock.
    */
   public String getAddr() {
      return addr;
   }

   /**
    * Get the user that owns the lock.
    */
   public String getUser() {
      return user;
   }

   /**
    * Get the wait time.
    */
   public long getWait() {
      return wait;
   }

   /**
    * Check if user manually locks the resource before editing it.
    */
   public boolean isManual() {
      return manual;
   }

   /**
    * Get the hash code of this lock request.
    */
   public int hashCode() {
      // Only type and path take part, which matches equals. A null part uses a fixed constant, so
      // a request with both parts null hashes to 17 ^ 107 = 122.
      return ((type == null) ? 17 : type.hashCode()) ^
         ((path == null) ? 107 : path.hashCode());
   }

   /**
    * Check if equals another object.
    */
   public boolean equals(Object obj) {
      // Two requests for the same item are equal regardless of addr, user, wait or manual.
      // LockServant relies on this both to reject duplicates and to key its lock map.
      if(!(obj instanceof LockRequest)) {
         return false;
      }

      LockRequest lreq = (LockRequest) obj;

      return Tool.equals(type, lreq.type) &&
         Tool.equals(path, lreq.path);
   }

   /**
    * Write the contents of this object to the print writer,
    * using XML format.
    */
   public void writeXML(PrintWriter writer) {
      // Path, addr and user are written as CDATA child elements, which parseXML reads back by tag
      // name.
      writer.println("<lockRequest manual=\"" + manual + "\" wait=\"" + wait +
                     "\" type=\"" + type + "\">");
      writeCDATA(writer, "path", path);
      writeCDATA(writer, "addr", addr);
      writeCDATA(writer, "user", user);
      writer.println("</lockRequest>");
   }

   /**
    * Parse the given element into this object.
    */
   public void parseXML(Element elem) {
      // Any manual value other than exactly "true" reads as false.
      manual = "true".equals(Tool.getAttribute(elem, "manual"));
      // The wait attribute must hold a decimal long, otherwise NumberFormatException is thrown.
      wait = Long.parseLong(Tool.getAttribute(elem, "wait"));
      type = Tool.getAttribute(elem, "type");
      path = Tool.getValue(Tool.getChildNodeByTagName(elem, "path"));
      addr = Tool.getValue(Tool.getChildNodeByTagName(elem, "addr"));
      user = Tool.getValue(Tool.getChildNodeByTagName(elem, "user"));
   }

   /**
    * Clone this lock request.
    */
   public Object clone() {
      return new LockRequest(type, path, addr, user, wait, manual);
   }

   /**
    * Get a string representation of this lock request.
    */
   public String toString() {
      return "LockRequest(" + type + ", " + path + ", " + addr + ", " + user +
         ", " + wait + ", " + manual + ")";
   }

   /**
    * Write a value inside a CDATA block.
    */
   private void writeCDATA(PrintWriter writer, String name, String val) {
      writer.print("<" + name + ">");
      writer.print("<![CDATA[" + val + "]]>");
      writer.println("</" + name + ">");
   }

   private String type; // lock repository type
   private String path; // item path
   private String addr; // user's address
   private String user; // user name
   private long wait; // wait time
   private boolean manual; // true if the lock request created manually
}
