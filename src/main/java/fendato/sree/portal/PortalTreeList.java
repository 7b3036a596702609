/*
 * Holds the image paths used to draw one named tree list in the portal. Four icons can be
 * configured (root, leaf, open folder, closed folder), and the connector images are fixed under
 * the default directory. Each instance copies the class-wide defaults when it is built.
 * parseDefaultValue can replace those defaults from an XML element, parseXML builds an instance
 * from the defaults plus any attributes present, and writeXML writes the same attributes back. The
 * save methods copy an uploaded stream to the file path held in a field, and reset that field to
 * the current default if the copy fails.
 */
package fendato.sree.portal;

import fendato.sree.SreeLog;
import fendato.util.Tool;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Tree on portal setup object.
 */
public class PortalTreeList implements Cloneable, Serializable {
   /**
    * constructor
    */
   private PortalTreeList() {
      // Delegates so the no-arg path also picks up the current default images, with the name
      // "default".
      this("default");
   }

   /**
    * constructor with name
    */
   private PortalTreeList(String name) {
      this.name = name;
      // Copies the static defaults as they are now, so a later parseDefaultValue does not change
      // images already held by this instance.
      root = default_root;
      leaf = default_leaf;
      folderOpen = default_folderOpen;
      folderClose = default_folderClose;
   }

   /**
    * set name
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * get name
    */
   public String getName() {
      return name;
   }

   /**
    * get blank image
    */
   public String getBlank() {
      // The connector images have no setter and always point at the default folder, so they do not
      // follow changes to the four configurable paths.
      return "/fendato/sree/portal/portalimages/treelist/" +
	 "default/blank.gif";
   }

   /**
    * get plus continue image
    */
   public String getPlusContinue() {
      return "/fendato/sree/portal/portalimages/treelist/" +
	 "default/img-plus-cont.gif";
   }

   /**
    * get plus end image
    */
   public String getPlusEnd() {
      return "/fendato/sree/portal/portalimages/treelist/" +
         "default/img-plus-end.gif";
   }

   /**
    * get minus continue image
    */
   public String getMinusContinue() {
      return "/fendato/sree/portal/portalimages/treelist/" +
	 "default/img-minus-cont.gif";
   }

   /**
    * get minus end image
    */
   public String getMinusEnd() {
      return "/fendato/sree/portal/portalimages/treelist/" +
         "default/img-minus-end.gif";
   }

   /**
    * get branch continue image
    */
   public String getBranchContinue() {
      return "/fendato/sree/portal/portalimages/treelist/" +
         "default/img-branch-cont.gif";
   }

   /**
    * get branch end image
    */
   public String getBranchEnd() {
      return "/fendato/sree/portal/portalimages/treelist/" +
         "default/img-branch-end.gif";
   }

   /**
    * get vertical line image
    */
   public String getVerticalLine() {
      return "/fendato/sree/portal/portalimages/treelist/" +
         "default/img-vert-line.gif";
   }

   /**
    * set root
    */
   public void setRoot(String root) {
      this.root = root;
   }

   /**
    * get root
    */
   public String getRoot() {
      return root;
   }

   /**
    * set leaf
    */
   public void setLeaf(String leaf) {
      this.leaf = leaf;
   }

   /**
    * get leaf
    */
   public String getLeaf() {
      return leaf;
   }

   /**
    * set folder open
    */
   public void setFolderOpen(String folderOpen) {
      this.folderOpen = folderOpen;
   }

   /**
    * get folder open
    */
   public String getFolderOpen() {
      return folderOpen;
   }

   /**
    * set folder close
    */
   public void setFolderClose(String folderClose) {
      this.folderClose = folderClose;
   }

   /**
    * get folder close
    */
   public String getFolderClose() {
      return folderClose;
   }

   /**
    * root
    */
   void saveRoot(InputStream is) {
      // Treats the current root value as a file path and writes the stream there. The stream is
      // closed by saveInternal whether or not the copy works. If it fails, root falls back to the
      // current default.
      if(!saveInternal(root, is)) {
	 root = default_root;
      }
   }

   /**
    * leaf
    */
   void saveLeaf(InputStream is) {
      if(!saveInternal(leaf, is)) {
	 leaf = default_leaf;
      }
   }

   /**
    * folder open
    */
   void saveFolderOpen(InputStream is) {
      if(!saveInternal(folderOpen, is)) {
	 folderOpen = default_folderOpen;
      }
   }

   /**
    * folder close
    */
   void saveFolderClose(InputStream is) {
      if(!saveInternal(folderClose, is)) {
	 folderClose = default_folderClose;
      }
   }

   /**
    * save file
    */
   protected boolean saveInternal(String dest, InputStream is) {
      // Opens dest for overwrite and copies the stream. The nested finally blocks close the output
      // even if closing the input throws. Returns true only when the copy and both closes succeed.
      // Any exception, such as a missing directory or a read error, is logged and gives false.
      try {
	 FileOutputStream fs = null;

	 try {
	    fs = new FileOutputStream(dest);
	    Tool.copyTo(is, fs);
	 }
	 finally {
	    try {
	       is.close();
	    }
	    finally {
	       if(fs != null) {
		  fs.close();
	       }
	    }
	 }

	 return true;
      }
      catch(Exception ex) {
	 SreeLog.print(ex);
      }

      return false;
   }

   /**
    * write XML
    */
   void writeXML(PrintWriter writer) {
      // Values pass through Tool.escape, and the result is one self-closing TreeList element
      // spread over several lines, in the form parseXML reads back.
      writer.println("<TreeList Name=\"" + Tool.escape(name) + "\" ");
      writer.println("Root=\"" + Tool.escape(root) + "\" ");
      writer.println("Leaf=\"" + Tool.escape(leaf) + "\" ");
      writer.println("FolderOpen=\"" + Tool.escape(folderOpen) + "\" ");
      writer.println("FolderClose=\"" + Tool.escape(folderClose) + "\"");
      writer.println("/>");
   }

   /**
    * parse portal list
    */
   static PortalTreeList parseXML(Element elem) throws Exception {
      // Starting from defaultValue means any missing attribute keeps the current default. For
      // example, an element with only Name="tree" and Leaf="x.gif" still gets the default root,
      // folderOpen and folderClose.
      PortalTreeList list = PortalTreeList.defaultValue();
      String tmp = null;

      if((tmp = Tool.getAttribute(elem,"Name")) != null) {
	 list.setName(tmp);
      }

      if((tmp = Tool.getAttribute(elem,"Root")) != null) {
	 list.setRoot(tmp);
      }

      if((tmp=Tool.getAttribute(elem,"Leaf")) != null) {
	 list.setLeaf(tmp);
      }

      if((tmp=Tool.getAttribute(elem,"FolderOpen")) != null) {
	 list.setFolderOpen(tmp);
      }

      if((tmp=Tool.getAttribute(elem,"FolderClose")) != null) {
	 list.setFolderClose(tmp);
      }

      return list;
   }

   /**
    * parse default value.
    */
   static void parseDefaultValue(Element elem) throws Exception {
      String tmp = null;

      // Only the static defaults change; name is not read. Existing instances keep their own
      // copies, while later defaultValue and parseXML calls see the new values.
      if((tmp = Tool.getAttribute(elem,"Root")) != null) {
          default_root = tmp;
      }

      if((tmp = Tool.getAttribute(elem,"Leaf")) != null) {
          default_leaf = tmp;
      }

      if((tmp = Tool.getAttribute(elem,"FolderOpen")) != null) {
          default_folderOpen = tmp;
      }

      if((tmp = Tool.getAttribute(elem,"FolderClose")) != null) {
          default_folderClose = tmp;
      }
   }

   /**
    * create a tree list with the default values.
    */
   public static PortalTreeList defaultValue() {
      return new PortalTreeList();
   }

   /**
    * clone
    */
   public Object clone() {
      // The copy gets an empty name rather than this one; only the four configurable image paths
      // carry over.
      PortalTreeList list = PortalTreeList.defaultValue();
      list.setName("");
      list.setRoot(root);
      list.setLeaf(leaf);
      list.setFolderOpen(folderOpen);
      list.setFolderClose(folderClose);

      return list;
   }

   /**
    * String writer
    */
   public String toString() {
      // As writeXML but unescaped, and lines end in "\n" rather than the platform line separator.
      StringBuffer buffer = new StringBuffer();

      buffer.append("<TreeList Name=\"" + name + "\" \n");
      buffer.append("Root=\"" + root + "\" \n");
      buffer.append("Leaf=\"" + leaf + "\" \n");
      buffer.append("FolderOpen=\"" + folderOpen + "\" \n");
      buffer.append("FolderClose=\"" + folderClose + "\"\n");
      buffer.append("/>\n");

      return buffer.toString();
   }

   /**
    * Per-instance values set from the defaults at construction and changed by the setters,
    * parseXML or a failed save.
    */
   private String name;
   private String root;
   private String leaf;
   private String folderOpen;
   private String folderClose;

   /**
    * Shared mutable defaults read by every constructor call and replaced by parseDefaultValue.
    */
   static String default_root =
      "/fendato/sree/portal/portalimages/treelist/default/root.gif";
   static String default_leaf =
      "/fendato/sree/portal/portalimages/treelist/default/leaf.gif";
   static String default_folderOpen =
      "/fendato/sree/portal/portalimages/treelist/default/folderOpen.gif";
   static String default_folderClose =
      "/fendato/sree/portal/portalimages/treelist/default/folderClose.gif";
}
