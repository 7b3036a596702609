package fendato.sree;

import fendato.sree.internal.SUtil;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * RepositoryEntry is an entry of the report repository tree: a folder, a
 * replet, an archived report and so on. Its type is a bit mask of FOLDER,
 * REPLET, ARCHIVE, COMPOSITE and VIEWSHEET. Paths are separated by '/',
 * the root is "/".
 */
public class RepositoryEntry implements Serializable, Cloneable, XMLSerializable {
   /**
    * Folder type bit.
    */
   public static final int FOLDER = 1;
   /**
    * Replet type bit.
    */
   public static final int REPLET = 2;
   /**
    * Archived report type bit.
    */
   public static final int ARCHIVE = 4;
   /**
    * Composite (versioned) archive type bit.
    */
   public static final int COMPOSITE = 8;
   /**
    * Viewsheet type bit.
    */
   public static final int VIEWSHEET = 64;
   /**
    * All types.
    */
   public static final int ALL = FOLDER | REPLET | ARCHIVE | COMPOSITE |
      VIEWSHEET;

   /**
    * Create an entry, to be filled by parseXML.
    */
   public RepositoryEntry() {
      this(null, 0, null);
   }

   /**
    * Create an entry of a type; its path is set later.
    */
   public RepositoryEntry(int type) {
      this(null, type, null);
   }

   /**
    * Create an entry.
    * @param path the entry path.
    * @param type the entry type.
    */
   public RepositoryEntry(String path, int type) {
      this(path, type, null);
   }

   /**
    * Create an entry.
    * @param path the entry path.
    * @param type the entry type.
    * @param owner the owner, null for a global entry.
    */
   public RepositoryEntry(String path, int type, String owner) {
      this.path = path;
      this.type = type;
      this.owner = owner;
   }

   /**
    * Get the path.
    */
   public String getPath() {
      return path;
   }

   /**
    * Set the path.
    */
   public void setPath(String path) {
      this.path = path;
   }

   /**
    * Get the name, the last part of the path.
    */
   public String getName() {
      if(path == null || isRoot()) {
         return path;
      }

      int idx = path.lastIndexOf('/');
      return idx < 0 ? path : path.substring(idx + 1);
   }

   /**
    * Get the label shown for the entry: its name.
    */
   public String getLabel() {
      return getName();
   }

   /**
    * Get the path of the parent folder, "/" at the top.
    */
   public String getParentPath() {
      int idx = path == null ? -1 : path.lastIndexOf('/');
      return idx <= 0 ? "/" : path.substring(0, idx);
   }

   /**
    * Get the parent folder, or null for the root.
    */
   public RepositoryEntry getParent() {
      if(isRoot()) {
         return null;
      }

      return new DefaultFolderEntry(getParentPath(), owner);
   }

   /**
    * Get the type bits.
    */
   public int getType() {
      return type;
   }

   /**
    * Get the owner, null for a global entry.
    */
   public String getOwner() {
      return owner;
   }

   /**
    * Set the owner.
    */
   public void setOwner(String owner) {
      this.owner = owner;
   }

   /**
    * Check if the entry is a folder.
    */
   public boolean isFolder() {
      return (type & FOLDER) != 0;
   }

   /**
    * Check if the entry is a replet.
    */
   public boolean isReplet() {
      return (type & REPLET) != 0;
   }

   /**
    * Check if the entry is an archived report.
    */
   public boolean isArchive() {
      return (type & ARCHIVE) != 0;
   }

   /**
    * Check if the entry is the root folder.
    */
   public boolean isRoot() {
      return "/".equals(path);
   }

   /**
    * Check if the entry is in the My Reports folder of its owner.
    */
   public boolean isMyReport() {
      return path != null && SUtil.isMyReport(path);
   }

   /**
    * Check if an operation is supported: 1 rename, 2 move, 3 remove. The
    * root supports none.
    */
   public boolean supportsOperation(int op) {
      return !isRoot();
   }

   /**
    * Get the description.
    */
   public String getDescription() {
      return desc;
   }

   /**
    * Set the description.
    */
   public void setDescription(String desc) {
      this.desc = desc;
   }

   /**
    * Check if the entry is shown in the repository tree.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Set if the entry is shown in the repository tree.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Write the entry as an entry element.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<entry class=\"" + getClass().getName() + "\"");
      writeAttributes(writer);
      writer.print(">");
      writeContents(writer);
      writer.println("</entry>");
   }

   /**
    * Read the entry from an entry element.
    */
   public void parseXML(Element elem) throws Exception {
      parseAttributes(elem);
      parseContents(elem);
   }

   /**
    * Write the attributes of the entry element.
    */
   public void writeAttributes(PrintWriter writer) {
      writer.print(" type=\"" + type + "\" visible=\"" + visible + "\"");
   }

   /**
    * Read the attributes of the entry element.
    */
   public void parseAttributes(Element elem) throws Exception {
      String str = Tool.getAttribute(elem, "type");

      if(str != null) {
         type = Integer.parseInt(str);
      }

      visible = !"false".equals(Tool.getAttribute(elem, "visible"));
   }

   /**
    * Write the contents of the entry element.
    */
   public void writeContents(PrintWriter writer) {
      if(path != null) {
         writeCDATA(writer, "path", Tool.byteEncode(path));
      }

      if(owner != null) {
         writeCDATA(writer, "owner", Tool.byteEncode(owner));
      }
   }

   /**
    * Read the contents of the entry element.
    */
   public void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "path");
      path = node == null ? null : Tool.byteDecode(Tool.getValue(node));
      node = Tool.getChildNodeByTagName(elem, "owner");
      owner = node == null ? null : Tool.byteDecode(Tool.getValue(node));
   }

   /**
    * Write a value in a CDATA section of a tag.
    */
   protected void writeCDATA(PrintWriter writer, String tag, String value) {
      writer.print("<" + tag + "><![CDATA[" + value + "]]></" + tag + ">");
   }

   public boolean equals(Object obj) {
      if(obj == null || obj.getClass() != getClass()) {
         return false;
      }

      RepositoryEntry entry = (RepositoryEntry) obj;
      return type == entry.type && Tool.equals(path, entry.path) &&
         Tool.equals(owner, entry.owner);
   }

   public int hashCode() {
      return (path == null ? 0 : path.hashCode()) + type +
         (owner == null ? 0 : owner.hashCode());
   }

   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   public String toString() {
      return getName();
   }

   private String path;
   private int type;
   private String owner;
   private String desc;
   private boolean visible = true;
}
