/*
 * Builds a Swing tree of table style names from a tab-indented text list, and keeps a static
 * name-to-style map shared by every instance. Lines without a leading tab become folders under the
 * root; tab-indented lines become styles under the latest folder and are recorded as built-ins.
 * populate rebuilds the embedded and library branches from the map and the library manager, and
 * getStyles calls it before flattening the tree into prefixed names. Static put stores a style and
 * saves XTableStyle values to the library, and remove drops the name from both. get looks in the
 * library, then the map, then for a class of that name.
 */
package fendato.report.internal;

import fendato.report.LibManager;
import fendato.report.ReportLog;
import fendato.report.style.TableStyle;
import fendato.report.style.XTableStyle;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * StyleTreeModel, contains the tree view model of all styles.
 *
 */
public class StyleTreeModel {
   /**
    * Create the tree view model.
    */
   public StyleTreeModel(InputStream is) throws IOException {
      // Decodes the stream with the platform's default charset.
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String txt;
      // Starts as a "Default" node that is never attached to top, so tab lines before the first
      // folder line are counted as built-ins but never appear in the tree.
      DefaultMutableTreeNode cur = 
	 new StyleTreeNode(Catalog.getCatalog().getString("Default"));

      while((txt = br.readLine()) != null) {
	 // Every line must have at least one character, because charAt(0) is read.
	 if(txt.charAt(0) != '\t') {
	    cur = new StyleTreeNode(txt);
	    top.add(cur);
	 }
	 else { 
	    cur.add(new StyleTreeNode(txt.trim()));
	    defaultStyles.add(txt.trim());
	 }
      }
   }

   /**
    * Check if is a built in style.
    */
   public boolean isBuiltinStyle(String sname) {
      // Exact match against the trimmed names taken from the input.
      return defaultStyles.contains(sname);
   }

   /**
    * Get the root node.
    */
   public DefaultMutableTreeNode getRoot() {
      return top;
   }

   /**
    * Get all the styles.
    */
   public String[] getStyles() {
      Vector styles = new Vector();

      // populate changes top itself, so calling getStyles also changes the tree that getRoot
      // returns.
      populate();

      // Preorder starts with the root itself. For a root holding folder "A" with style "s1", the
      // result is the root as __FOLDER__, then __FOLDER__A, then __LEAF__s1. A folder line with no
      // styles under it shows up as __LEAF__.
      for(Enumeration enu = top.preorderEnumeration(); 
	  enu.hasMoreElements();) {
	 DefaultMutableTreeNode node = (DefaultMutableTreeNode) enu.nextElement();
	 // the prefix tells whether the node is a style or a folder
	 if(node.isLeaf()) {
	    styles.addElement("__LEAF__" + node.toString());
	 }
	 else {
	    styles.addElement("__FOLDER__" + node.toString());
	 }
      }
      
      String[] sa = new String[styles.size()];
      styles.copyInto(sa);

      return sa;
   }

   /**
    * Populate the style tree.
    */
   public void populate() {
      populateUserStyles();
      
      // If user is already a child, DefaultMutableTreeNode.add moves it to the end instead of
      // adding it twice.
      if(user.getChildCount() > 0) {
	 top.add(user);
      }
      else if(top.isNodeChild(user)) {
	 top.remove(user);
      }
      
      populateLibStyles();

      if(lib.getChildCount() > 0) {
      	// Inserting at index 0 keeps the library branch first; a branch that is already there is
      	// moved rather than duplicated.
      	top.insert(lib, 0);
      }
      else if(top.isNodeChild(lib)) {
	 top.remove(lib);
      }
   }

   /**
    * Populate the user styles.
    */
   public void populateUserStyles() {
      // for embedded user styles
      user.removeAllChildren();
      Vector ucv = new Vector();
      // add all user styles
      Enumeration enu2 = stylemap.keys();
      LibManager mgr = LibManager.getManager();

      while(enu2.hasMoreElements()) {
	 String uc = (String) enu2.nextElement();

	 // Names the library already knows are skipped, so this branch lists only map-only styles, in
	 // the Hashtable's unsorted order.
	 if(mgr.getTableStyle(uc) != null) {
	    continue;
	 }

	 user.add(new StyleTreeNode(uc));
      }
   }

   /**
    * Populate the library styles.
    */
   public void populateLibStyles() {
      // for library styles
      lib.removeAllChildren();
      // add all library styles
      Enumeration enu = LibManager.getManager().getTableStyles();
      List list = new ArrayList();
	
      while(enu.hasMoreElements()) {
	 list.add(enu.nextElement());
      }

      // Natural ordering, so the enumerated names must be mutually comparable.
      Collections.sort(list);

      for(int i = 0; i < list.size(); i++) {
	 lib.add(new StyleTreeNode(list.get(i)));
      }
   }

   /**
    * Add a specified style.
    */
   public static void put(String name, TableStyle style) {
      // A null name or style makes Hashtable throw before anything reaches the library.
      stylemap.put(name, style);

      if(style != null && style instanceof XTableStyle) {
	 try {
	    // also save to library
	    LibManager mgr = LibManager.getManager();
	    // Refresh, set, then save; any exception is logged at error level, and the map entry is
	    // kept.
	    mgr.refresh(false);
	    mgr.setTableStyle(name, (XTableStyle) style);
	    mgr.save();
	 }
	 catch(Exception ex) {
	    ReportLog.print(ex, ReportLog.ERROR);
	 }
      }
   }

   /**
    * Remove the specified style.
    */
   public static void remove(String name) {
      // The map entry is removed even if the library step below fails.
      stylemap.remove(name);

      try {
	 LibManager mgr = LibManager.getManager();
	 mgr.refresh(false);
	 mgr.removeTableStyle(name);
	 mgr.save();
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Get the specified style.
    */
   public static TableStyle get(String name) {
      // Lookup order is the library, then the in-memory map, then a class of that name in
      // fendato.report.style. null comes back when all three fail.
      TableStyle style = LibManager.getManager().getTableStyle(name);

      // The map is consulted only when the library has no style of that name.
      if(style == null) {
	 style = (TableStyle) stylemap.get(name);
      }

      if(style == null) {
	 try {
	    // The name is appended to the package name; any failure is swallowed and null is returned.
	    // A class instance is returned as created, not cloned.
	    style = (TableStyle) 
	       Class.forName("fendato.report.style." + name).newInstance();
	 }
	 catch(Exception ex) {
	    // do nothing
	 }
      }
      else {
	 // Stored styles are cloned, so callers can edit the result without changing the library or
	 // map copy.
	 style = (TableStyle) style.clone();
      }

      return style;
   }

   /**
    * Add user defined styles.
    */
   public static void addUserStyles(Vector styles) {
      // Each style goes through put, so every XTableStyle triggers its own library refresh and
      // save.
      for(int i = 0; i < styles.size(); i++) {
	 TableStyle style = (TableStyle) styles.elementAt(i);
	 put(style.getName(), style);
      }
   }

   /**
    * Get all user styles.
    */
   public static Vector getUserStyles() {
      Vector ustyles = new Vector();
      // collect user-defined styles
      Enumeration enu = stylemap.keys();
      LibManager mgr = LibManager.getManager();

      while(enu.hasMoreElements()) {
	 String uc = (String) enu.nextElement();

	 // Same filter as populateUserStyles: only styles the library does not hold are returned.
	 if(mgr.getTableStyle(uc) != null) {
	    continue;
	 }

	 ustyles.addElement(stylemap.get(uc));
      }

      return ustyles;
   }

   private static class StyleTreeNode extends DefaultMutableTreeNode {
      public StyleTreeNode(Object userObject) {
	 super(userObject);
      }

      /**
       * Equal only when both label and last non-null parent match, so same-named styles under
       * different folders stay distinct.
       */
      public boolean equals(Object obj) {
	 if(!(obj instanceof StyleTreeNode)) {
	    return false;
	 }

	 StyleTreeNode that = (StyleTreeNode) obj;

	 return Tool.equals(userObject, that.userObject) &&
	    Tool.equals(par, that.par);
      }

      public void setParent(MutableTreeNode par) {
	 super.setParent(par);

	 // Tree removal calls setParent(null), which is ignored here, so par keeps the last parent and
	 // equals/hashCode stay stable after a node is detached.
	 if(par != null) {
	    this.par = par;
	 }
      }

      /**
       * Built from the same two values as equals; par.hashCode recurses up the chain of
       * StyleTreeNode parents.
       */
      public int hashCode() {
	 int v = userObject == null ? 0 : userObject.hashCode();

	 if(par != null) {
	    v += par.hashCode();
	 }

	 return v;
      }

      private Object par;
   };

   /**
    * The tree nodes belong to each instance, while stylemap is static and shared.
    */
   DefaultMutableTreeNode top = new StyleTreeNode(Catalog.getCatalog().getString("Style"));
   DefaultMutableTreeNode user =
      new StyleTreeNode(Catalog.getCatalog().getString("Embedded Style"));
   DefaultMutableTreeNode lib = new StyleTreeNode(STYLE_LIBRARY);
   static Hashtable stylemap = new Hashtable();
   public static final String STYLE_LIBRARY =
      Catalog.getCatalog().getString("Style Library");
   private List defaultStyles = new ArrayList();
}
