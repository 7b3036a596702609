/*
 * Implements the indexed storage operations by sending one XML request per call to a remote
 * server, through a TeamClient opened for the "asset" service and the operation's name. Each
 * remote method follows the same sequence: open a client, check isOK, write the XML header and a
 * request element, call sendReceive, check isOK again, parse the reply's root element, read its ts
 * or result attribute, and close the client in finally. The calls that change data copy a
 * non-negative reply timestamp into ts, and a negative one means failure. Keys travel inside CDATA
 * sections after escapeCDATA, and byte-level or Serializable access always throws.
 */
package fendato.util;

import fendato.report.ReportLog;
import fendato.util.team.TeamClient;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * RemoteIndexedStorage accesses a storage on a remote server.
 */
public class RemoteIndexedStorage extends AbstractIndexedStorage {
   /**
    * Create a remote indexed storage.
    */
   public RemoteIndexedStorage(Properties prop) {
      // Reads the server address and credentials from the storage.path, remote.user and
      // remote.password keys; Properties.getProperty yields null for a missing key, and nothing
      // here checks for it.
      this(prop.getProperty("storage.path"),
	   prop.getProperty("remote.user"),
	   prop.getProperty("remote.password"));
   }

   /**
    * Create a remote indexed storage.
    */
   public RemoteIndexedStorage(String url, String user, String pwd) {
      this.url = url;
      this.user = user;
      this.pass = pwd;
   }

   /**
    * Clear all values.
    */
   public boolean clear() {
      // The first isOK check catches a client that could not be set up, and the second, after
      // sendReceive, catches a failed exchange; either failure is logged and reported as false
      // rather than thrown.
      TeamClient client = new TeamClient(url, user, pass, "asset", "clear");

      if(!client.isOK()) {
	 ReportLog.print("Indexed storage error: " +
			 client.getError(), ReportLog.ERROR);
	 return false;
      }

      try {
	 PrintWriter writer = client.getWriter();
	 client.printXMLHeader();
	 writer.println("<clear/>");
	 client.sendReceive();

	 if(!client.isOK()) {
	    ReportLog.print("Indexed storage error: " +
			    client.getError(), ReportLog.ERROR);
	    return false;
	 }
	 // The reply's root carries the new timestamp in ts; a missing or non-numeric attribute makes
	 // parseLong throw, which the catch below turns into false.
	 Element root = Tool.parseXML(client.getInputStream()).
	    getDocumentElement();
	 long ts = Long.parseLong(Tool.getAttribute(root, "ts"));
	 // update ts
	 if(ts >= 0) {
	    // Only a non-negative ts replaces the stored timestamp, so a failed clear leaves the last
	    // known value in place.
	    this.ts = ts;
	 }

	 return ts >= 0;
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
	 return false;
      }
      finally {
	 // Runs on every path after construction, including the early return after the second isOK
	 // check, so each call releases the client it created.
	 client.close();
      }
   }

   /**
    * Close the indexed storage.
    */
   public boolean close() {
      // Same request sequence as clear, sending <close/>; this object keeps no client between
      // calls, since each method creates and closes its own.
      TeamClient client = new TeamClient(url, user, pass, "asset", "close");

      if(!client.isOK()) {
	 ReportLog.print("Indexed storage error: " +
			 client.getError(), ReportLog.ERROR);
	 return false;
      }

      try {
	 PrintWriter writer = client.getWriter();
	 client.printXMLHeader();
	 writer.println("<close/>");
	 client.sendReceive();

	 if(!client.isOK()) {
	    ReportLog.print("Indexed storage error: " +
			    client.getError(), ReportLog.ERROR);
	    return false;
	 }
	 Element root = Tool.parseXML(client.getInputStream()).
	    getDocumentElement();
	 long ts = Long.parseLong(Tool.getAttribute(root, "ts"));
	 // update ts
	 if(ts >= 0) {
	    this.ts = ts;
	 }

	 return ts >= 0;
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
	 return false;
      }
      finally {
	 client.close();
      }
   }

   /**
    * Check if the storage contains the key.
    */
   public boolean contains(String key) {
      TeamClient client = new TeamClient(url, user, pass,
					 "asset", "contains");

      if(!client.isOK()) {
	 ReportLog.print("Indexed storage error: " +
			 client.getError(), ReportLog.ERROR);
	 return false;
      }

      try {
	 PrintWriter writer = client.getWriter();
	 client.printXMLHeader();
	 // The key is sent as CDATA so characters such as < or & need no entity escaping, and
	 // escapeCDATA keeps a key containing ]]> from ending the section early.
	 writer.println("<contains><![CDATA[" + escapeCDATA(key) +
			"]]></contains>");
	 client.sendReceive();

	 if(!client.isOK()) {
	    ReportLog.print("Indexed storage error: " +
			    client.getError(), ReportLog.ERROR);
	    return false;
	 }
	 Element root = Tool.parseXML(client.getInputStream()).
	    getDocumentElement();

	 // Only the exact attribute value "true" counts as present; any other value, a missing
	 // attribute or any failure above gives false, so false does not tell absence from error.
	 return "true".equals(Tool.getAttribute(root, "result"));
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
	 return false;
      }
      finally {
	 client.close();
      }
   }

   /**
    * Not supported by the remote storage.
    */
   @Override
   protected byte[] get(String key) throws Exception {
      // Always throws; values reach the server only in XML form through getXMLSerializable and
      // putXMLSerializable.
      throw new UnsupportedOperationException();
   }

   /**
    * Not supported by the remote storage.
    */
   @Override
   protected void put(String key, byte[] data) throws Exception {
      throw new UnsupportedOperationException();
   }

   /**
    * Get an XMLSerializable object from the remote storage.
    * @return the object, null if failed.
    */
   @Override
   public XMLSerializable getXMLSerializable(String key, boolean retry)
      throws Exception {
      // Failures are logged and returned as null instead of thrown, so a null return means either
      // a stored "null" result or an error.
      TeamClient client = new TeamClient(url, user, pass, "asset", "get");

      if(!client.isOK()) {
	 ReportLog.print("Indexed storage error: " +
			 client.getError(), ReportLog.ERROR);
	 return null;
      }

      try {
	 PrintWriter writer = client.getWriter();
	 client.printXMLHeader();
	 writer.println("<get><![CDATA[" + escapeCDATA(key) + "]]></get>");
	 client.sendReceive();

	 if(!client.isOK()) {
	    ReportLog.print("Indexed storage error: " +
			    client.getError(), ReportLog.ERROR);
	    return null;
	 }
	 Element root = Tool.parseXML(client.getInputStream()).
	    getDocumentElement();
	 String classname = Tool.getAttribute(root, "classname");
	 String result = Tool.getAttribute(root, "result");

	 // A result of "null" means the key has no value, and it is checked before classname is used
	 // to create anything.
	 if("null".equals(result)) {
	    return null;
	 }

	 // The reply names the concrete class, which must be loadable here and have an accessible
	 // no-argument constructor; otherwise newInstance throws and the catch returns null.
	 XMLSerializable obj = (XMLSerializable) Class.forName(classname).
	    newInstance();
	 NodeList list = root.getChildNodes();

	 // Only the first element child of the root is passed to parseXML; text nodes such as
	 // whitespace are skipped, and with no element child the new object is returned unparsed.
	 for(int i = 0; i < list.getLength(); i++) {
	    Node node = list.item(i);

	    if(node instanceof Element) {
	       obj.parseXML((Element) node);
	       break;
	    }
	 }

	 return obj;
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
	 return null;
      }
      finally {
	 client.close();
      }
   }

   /**
    * Take an object in XMLSerializable form and put to the storage.
    */
   @Override
   public void putXMLSerializable(String key, XMLSerializable obj)
      throws Exception {
      // Unlike the other operations, failures here are thrown as RuntimeException and there is no
      // catch, so exceptions from writeXML or parsing also reach the caller; finally still closes
      // the client.
      TeamClient client = new TeamClient(url, user, pass, "asset", "put");

      if(!client.isOK()) {
	 throw new RuntimeException("Indexed storage error: " +
	    client.getError());
      }

      try {
	 PrintWriter writer = client.getWriter();
	 client.printXMLHeader();
	 writer.println("<put>");
	 writer.println("<key><![CDATA[" + escapeCDATA(key) + "]]></key>");
	 // getXMLSerializable later loads this class name with Class.forName, so the stored object's
	 // class must be available to the reader.
	 writer.println("<value classname=\"" + obj.getClass().getName() +
			"\">");
	 // writeXML writes straight into the request stream between the value tags, and the first
	 // element it emits is what getXMLSerializable later passes to parseXML.
	 obj.writeXML(writer);
	 writer.println("</value>");
	 writer.println("</put>");
	 client.sendReceive();

	 if(!client.isOK()) {
	    throw new RuntimeException("Indexed storage error: " +
	       client.getError());
	 }
	 Element root = Tool.parseXML(client.getInputStream()).
	    getDocumentElement();
	 long ts = Long.parseLong(Tool.getAttribute(root, "ts"));
	 // update ts
	 if(ts >= 0) {
	    this.ts = ts;
	 }

	 // A valid ts is stored first, and only a negative one raises an error, leaving the stored
	 // timestamp unchanged.
	 if(ts < 0) {
	    throw new RuntimeException("Indexed storage error: ts < 0");
	 }
      }
      finally {
	 client.close();
      }
   }

   /**
    * Not supported by the remote storage.
    */
   @Override
   public Object getSerializable(String key) throws Exception {
      // Always throws UnsupportedOperationException, like get and put, because Java serialization
      // is not offered by this storage.
      throw new UnsupportedOperationException();
   }

   /**
    * Not supported by the remote storage.
    */
   @Override
   public void putSerializable(String key, Serializable obj) throws Exception {
      throw new UnsupportedOperationException();
   }

   /**
    * Remove a key from the storage.
    * @return true if removed successfully, false otherwise.
    */
   public boolean remove(String key) {
      TeamClient client = new TeamClient(url, user, pass, "asset", "remove");

      if(!client.isOK()) {
	 ReportLog.print("Indexed storage error: " +
			 client.getError(), ReportLog.ERROR);
	 return false;
      }

      try {
	 PrintWriter writer = client.getWriter();
	 client.printXMLHeader();
	 writer.println("<remove><![CDATA[" + escapeCDATA(key) +
			"]]></remove>");
	 client.sendReceive();

	 if(!client.isOK()) {
	    ReportLog.print("Indexed storage error: " +
			    client.getError(), ReportLog.ERROR);
	    return false;
	 }
	 Element root = Tool.parseXML(client.getInputStream()).
	    getDocumentElement();
	 long ts = Long.parseLong(Tool.getAttribute(root, "ts"));
	 // update ts
	 if(ts >= 0) {
	    this.ts = ts;
	 }

	 return ts >= 0;
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
	 return false;
      }
      finally {
	 client.close();
      }
   }

   /**
    * Rename a key to a new name.
    * @param overwrite if true and the new name already exists then overwrite,
    * otherwise not overwrite.
    */
   public boolean rename(String oldkey, String newkey, boolean overwrite) {
      TeamClient client = new TeamClient(url, user, pass, "asset", "rename");

      if(!client.isOK()) {
	 ReportLog.print("Indexed storage error: " +
			 client.getError(), ReportLog.ERROR);
	 return false;
      }

      try {
	 PrintWriter writer = client.getWriter();
	 client.printXMLHeader();
	 // overwrite is written as the literal true or false in the attribute, and the old and new
	 // keys travel as separate okey and nkey CDATA elements.
	 writer.println("<rename overwrite=\"" + overwrite + "\">");
	 writer.println("<okey><![CDATA[" + escapeCDATA(oldkey) +
			"]]></okey>");
	 writer.println("<nkey><![CDATA[" + escapeCDATA(newkey) +
			"]]></nkey>");
	 writer.println("</rename>");
	 client.sendReceive();

	 if(!client.isOK()) {
	    ReportLog.print("Indexed storage error: " +
			    client.getError(), ReportLog.ERROR);
	    return false;
	 }
	 Element root = Tool.parseXML(client.getInputStream()).
	    getDocumentElement();
	 long ts = Long.parseLong(Tool.getAttribute(root, "ts"));
	 // update ts
	 if(ts >= 0) {
	    this.ts = ts;
	 }

	 return ts >= 0;
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
	 return false;
      }
      finally {
	 client.close();
      }
   }

   /**
    * Get the number of objects in this storage.
    */
   public long size() {
      TeamClient client = new TeamClient(url, user, pass, "asset", "size");

      if(!client.isOK()) {
	 ReportLog.print("Indexed storage error: " +
			 client.getError(), ReportLog.ERROR);
	 // -1 signals failure here and at each later return in this method.
	 return -1;
      }

      try {
	 PrintWriter writer = client.getWriter();
	 client.printXMLHeader();
	 writer.println("<size/>");
	 client.sendReceive();

	 if(!client.isOK()) {
	    ReportLog.print("Indexed storage error: " +
			    client.getError(), ReportLog.ERROR);
	    return -1;
	 }
	 Element root = Tool.parseXML(client.getInputStream()).
	    getDocumentElement();
	 // The count comes from the result attribute, not ts as in the calls that change data;
	 // parseLong errors are caught and turned into -1.
	 return Long.parseLong(Tool.getAttribute(root, "result"));
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
	 return -1;
      }
      finally {
	 client.close();
      }
   }

   /**
    * Get the last modified time stamp of the storage.
    * @return the time stamp, -1 if failed.
    */
   public long lastModified() {
      TeamClient client = new TeamClient(url, user, pass,
					 "asset", "timestamp");

      if(!client.isOK()) {
	 ReportLog.print("Indexed storage error: " +
			 client.getError(), ReportLog.ERROR);
	 return -1;
      }

      try {
	 PrintWriter writer = client.getWriter();
	 client.printXMLHeader();
	 writer.println("<timestamp/>");
	 client.sendReceive();

	 if(!client.isOK()) {
	    ReportLog.print("Indexed storage error: " +
			    client.getError(), ReportLog.ERROR);
	    return -1;
	 }
	 Element root = Tool.parseXML(client.getInputStream()).
	    getDocumentElement();
	 // Returns the server's ts as is, so a negative value is passed through rather than filtered,
	 // and the stored ts is not updated.
	 return Long.parseLong(Tool.getAttribute(root, "ts"));
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
	 return -1;
      }
      finally {
	 client.close();
      }
   }

   /**
    * Split any CDATA terminator in the text so it stays inside the section.
    */
   private static String escapeCDATA(String text) {
      // For "a]]>b" this gives "a]]]]><![CDATA[>b": the section closes after "a]]", a new one
      // opens holding ">b", and a parser joins them back into "a]]>b".
      return text == null ? null : text.replace("]]>", "]]]]><![CDATA[>");
   }

   /**
    * Connection settings fixed at construction and passed to every TeamClient this class creates.
    */
   private String url;
   private String user;
   private String pass;
}
