/*
 * Keeps one registry per PortalKey, built from a key plus a user, in a static table. Each registry
 * holds the user's portal style and a map from dashboard names to file names stored under
 * <sree.home>/portal/<user>. The constructor reads portal_repository.xml from that folder, or
 * writes a fresh one when none can be opened. saveDashBoardTabular and removeDashBoard finish by
 * calling save(), which rewrites the whole XML file. Paths for dashboard files, the icon and the
 * saved repository pass isInPortalFolder first, and a path that fails the check is treated as
 * absent.
 */
package fendato.sree.web;

import fendato.report.Margin;
import fendato.report.TabularSheet;
import fendato.report.io.Builder;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.web.portal.PortalKey;
import fendato.sree.web.portal.PortalStyle;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortalRegistry implements Serializable {
   /**
    * Returns the instance cached for the PortalKey built from key and user, creating and caching
    * one on first use.
    */
   public static PortalRegistry getRegistry(Object key, String user) {
      return getRegistry(new PortalKey(key, user));
   }

   /**
    * Get a registry.
    */
   private static synchronized PortalRegistry getRegistry(PortalKey pkey) {
      // Synchronized so that concurrent first calls for one key create and cache a single
      // registry.
      PortalRegistry registry = (PortalRegistry) registrymap.get(pkey);

      if(registry == null) {
    	  registry = new PortalRegistry(pkey);
    	  registrymap.put(pkey, registry);
      }

      return registry;
   }

   /**
    * Only drops this registry from the cache, leaving files on disk and this object as they are.
    * The next getRegistry call builds a new instance from the saved XML.
    */
   public void clear() {
      registrymap.remove(key);
   }

   protected PortalRegistry(PortalKey pkey) {
      this.key = pkey;
      this.style = new PortalStyle(key);
      // The repository lives at <sree.home>/portal/<user>/portal_repository.xml, with sree.home
      // defaulting to the current directory.
      String locationFile = new StringBuffer().append(SreeEnv.getProperty("sree.home",".")).append(File.separator).append("portal").append(File.separator).append(key.getUser()).append(File.separator).append("portal_repository.xml").toString();

      try {
	 InputStream repository = SUtil.getInputStream(locationFile);

	 // When no repository can be opened, one holding just the style and no dashboards is written,
	 // and nothing is parsed.
	 if(repository == null) {
	    this.save();
	    return;
	 }

	 Document doc;

	 try {
	    doc=Tool.parseXML(repository);
	 }
	 finally {
	    repository.close();
	 }

	 if(doc != null) {
	    // Children of the root element are scanned, and text nodes between tags are skipped.
	    NodeList nodes = doc.getChildNodes()
	       .item(0).getChildNodes();

	    for(int i = 0; i < nodes.getLength(); i++) {
	       if(nodes.item(i).getNodeName().equals("#text")){
		  continue;
	       }

	       Element tag = (Element) nodes.item(i);

	       if(tag.getTagName().equals("PortalStyle")) {
		  style.parseXML(tag);
	       }
	       else if(tag.getTagName().equals("DashBoard")) {
		  String name = Tool.getAttribute(tag,"Name");
		  String fileName = Tool.getAttribute(tag, "FileName");

		  // A DashBoard tag missing either attribute is ignored.
		  if(name != null && fileName != null){
		     addDashboard(name, fileName);
		  }
	       }
	    }
	 }
      }
      catch(Exception e) {
	 // A read or parse failure is logged, and the registry keeps whatever was parsed before it.
	 SreeLog.print(e);
      }
   }

   public PortalStyle getPortalStyle() {
      return this.style;
   }

   public void setPortalStyle(PortalStyle portalStyle) {
      this.style = portalStyle;
   }

   /**
    * Updates memory only, so the repository changes at the next save(). A repeated name replaces
    * its file name.
    */
   public void addDashboard(String name,String fname){
      dashboardmap.put(name, fname);
   }

   public String[] getDashBoardNames() {
      return Tool.getHashtableNames(dashboardmap, true);
   }

   public String getDashBoardFileName(String name) {
      return (String)dashboardmap.get(name);
   }

   public String getDashBoardFullPathFileName(String name) {
      String fname=(String)dashboardmap.get(name);

      if(fname != null) {
	 String loc = new StringBuffer().append(SreeEnv.getProperty("sree.home", ".")).append(File.separator).append("portal").append(File.separator).append(key.getUser()).append(File.separator).append(fname).toString();

	 if(!isInPortalFolder(new File(loc))) {
	    return null;
	 }

	 return loc;
      }

      return null;
   }

   /**
    * An unknown name, a rejected path or any read error gives a new empty sheet instead of null,
    * with minimum height 400 on row 0 and 0.1 margins on all sides.
    */
   public TabularSheet getDashBoardTabular(String name) {
      TabularSheet report;

      try {
	 String fname=getDashBoardFullPathFileName(name);

	 if(fname != null) {
	    File tabularFile = new File(fname);
	    FileInputStream input = new FileInputStream(tabularFile);

	    try {
	       Builder builder = Builder.getBuilder(1, input);
	       report = (TabularSheet) builder.read(".");
	    }
	    finally {
	       input.close();
	    }
	 }
	 else {
	    report = new TabularSheet();
	    report.setMinRowHeight(0, 400);
	    report.setMargin(new Margin(0.1, 0.1, 0.1, 0.1));
	 }
      }
      catch(Exception e) {
	 SreeLog.print(e);
	 report = new TabularSheet();
	 report.setMinRowHeight(0, 400);
	 report.setMargin(new Margin(0.1, 0.1, 0.1, 0.1));
      }

      return report;
   }

   public void saveDashBoardTabular(String name, TabularSheet report) {
      // The file is the entry's file, or "<name>.srt" for a new name. Nothing is written if it
      // falls outside the user's folder or the folders can't be made.
      String loc = new StringBuffer().append(SreeEnv.getProperty("sree.home", ".")).append(File.separator).append("portal").append(File.separator).append(key.getUser()).append(File.separator).append(dashboardmap.containsKey(name) ? dashboardmap.get(name) : name + ".srt").toString();

      File file = new File(loc);

      if(isInPortalFolder(file) && HTMLUtil.mkdirs(file.getParentFile())) {
	 try {
	    FileOutputStream output = new FileOutputStream(file);

	    try {
	       Builder builder = Builder.getBuilder(1, output);
	       builder.write(report);
	    }
	    finally {
	       output.close();
	    }

	    // The name is registered only after the write succeeds, so an IOException from the write
	    // leaves the map unchanged.
	    if(!dashboardmap.containsKey(name)) {
	       dashboardmap.put(name, new StringBuffer().append(name).append(".srt").toString());
	    }

	    // The repository is rewritten even when name was already listed.
	    this.save();
	 }
	 catch(IOException e) {
	    SreeLog.print(e);
	 }
      }
   }

   /**
    * Unknown names and rejected paths return without change. Otherwise the file is deleted if
    * present, then the entry is dropped and the repository rewritten.
    */
   public void removeDashBoard(String name) {
      try {
	 String fname = getDashBoardFullPathFileName(name);

	 if(fname == null) {
	    return;
	 }

	 File file = new File(fname);

	 if(file.exists()) {
	    file.delete();
	 }

	 dashboardmap.remove(name);
	 this.save();
      }
      catch(Exception e) {
	 SreeLog.print(e);
      }
   }

   /**
    * Copies the bundled logo.gif resource to the user's icon.gif.
    */
   private void saveDefaultIconImage() throws IOException {
      InputStream in = SUtil.getInputStream("/fendato/sree/web/logo.gif");
      OutputStream out = new FileOutputStream(getIconImageFile());

      if(out != null) {
	 SUtil.fileCopy(in, out);
      }
   }

   public void saveIconImage(byte[] imageData) throws IOException {
      FileOutputStream out = new FileOutputStream(getIconImageFile());

      if(out != null) {
         out.write(imageData);
         out.close();
      }
   }

   /**
    * Returns <user folder>/icon.gif, creating missing folders. It returns null when the path
    * leaves the user's folder or the folders cannot be made.
    */
   public File getIconImageFile() {
      String loc = new StringBuffer().append(SreeEnv.getProperty("sree.home", ".")).append(File.separator).append("portal").append(File.separator).append(key.getUser()).append(File.separator).append("icon.gif").toString();

      File file = new File(loc);

      if(isInPortalFolder(file) && HTMLUtil.mkdirs(file.getParentFile())) {
	      return file;
      }

      return null;
   }

   /**
    * Writes nothing, and throws nothing, when the path check or folder creation fails.
    */
   public void save() throws IOException {
      String loc = new StringBuffer().append(SreeEnv.getProperty("sree.home", ".")).append(File.separator).append("portal").append(File.separator).append(key.getUser()).append(File.separator).append("portal_repository.xml").toString();
      File file = new File(loc);

      if(isInPortalFolder(file) && HTMLUtil.mkdirs(file.getParentFile())) {
	 OutputStream output = new FileOutputStream(file);

	 save(output);
      }
   }

   /**
    * Writes <PortalPage> with the style's XML and one DashBoard element per name, then closes
    * output.
    */
   public void save(OutputStream output) throws IOException {
      try {
	 PrintWriter writer = new PrintWriter(new OutputStreamWriter(output,"UTF8"));
	 writer.println("<?xml version=\"1.0\"?>");
	 writer.println("<PortalPage>");
	 style.writeXML(writer);

	 String boards[] = getDashBoardNames();

	 for(int i = 0; i < boards.length; i++) {
	    String board = boards[i];
	    writer.println(new StringBuffer().append("<DashBoard Name=\"").append(escapeXML(board)).append("\" FileName=\"").append(escapeXML(dashboardmap.get(board))).append("\" />").toString());
	 }

	 writer.println("</PortalPage>");
	 writer.flush();
	 // PrintWriter swallows IOExceptions, so checkError is the only way to learn that a write
	 // failed.
	 boolean failed = writer.checkError();
	 writer.close();

	 if(failed) {
	    throw new IOException("Failed to write the portal repository");
	 }
      }
      catch(IOException e){
	 // Rewrapping keeps the original exception's text in the message.
	 throw new IOException(e.toString());
      }
   }

   /**
    * Escape a value for use inside an XML attribute.
    */
   private static String escapeXML(Object value) {
      String str = String.valueOf(value);
      // "&" is replaced first so entities from later replacements aren't escaped again; a"b
      // becomes a&quot;b.
      return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   /**
    * Check that a file lies inside the user's portal folder.
    */
   private boolean isInPortalFolder(File file) {
      // The user folder must itself be inside portal, so a user name like ".." that resolves to
      // sree.home is refused before the file is checked.
      File portal = new File(SreeEnv.getProperty("sree.home", "."), "portal");
      File user = new File(portal, String.valueOf(key.getUser()));
      return isInside(portal, user) && isInside(user, file);
   }

   /**
    * Check that a file lies below a base folder.
    */
   private static boolean isInside(File base, File file) {
      try {
	 // Canonical paths remove . and .. segments, so "portal/bob/../alice/x" is compared as
	 // "portal/alice/x".
	 String b = base.getCanonicalPath();
	 String f = file.getCanonicalPath();

	 // The trailing separator stops base /p/bob from matching /p/bob2/x. The base folder itself
	 // also fails the test, since its canonical path lacks the separator.
	 if(!b.endsWith(File.separator)) {
	    b = b + File.separator;
	 }

	 return f.startsWith(b);
      }
      catch(IOException e) {
	 // A path that cannot be resolved counts as outside.
	 return false;
      }
   }

   /**
    * Maps each dashboard name to a file name relative to the user's folder.
    */
   private Hashtable dashboardmap = new Hashtable();
   private PortalKey key = null;
   private PortalStyle style;
   /**
    * Shared by all users, and entries leave it only through clear().
    */
   private static Hashtable registrymap = new Hashtable();
}
