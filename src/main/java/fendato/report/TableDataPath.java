package fendato.report;

import java.io.PrintWriter;
import java.io.Serializable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A data path identifies a part of a table: the type of the rows (header,
 * detail, group header, summary ...), the group level, the data type and
 * the column names of the cells it stands for.
 */
public class TableDataPath implements Serializable, Cloneable {
   /**
    * Unknown part.
    */
   public static final int UNKNOWN = 0;
   /**
    * Header rows or columns.
    */
   public static final int HEADER = 256;
   /**
    * Detail rows.
    */
   public static final int DETAIL = 512;
   /**
    * Group header rows.
    */
   public static final int GROUP_HEADER = 1024;
   /**
    * Trailer rows.
    */
   public static final int TRAILER = 2048;
   /**
    * Summary (group total) rows.
    */
   public static final int SUMMARY = 4096;
   /**
    * Grand total rows.
    */
   public static final int GRAND_TOTAL = 8192;
   /**
    * The whole object.
    */
   public static final int OBJECT = 16384;

   /**
    * Create a detail data path.
    */
   public TableDataPath() {
      this(-1, DETAIL, "string", new String[0]);
   }

   /**
    * Create a data path with one path item (a column name).
    */
   public TableDataPath(String path) {
      this(-1, DETAIL, "string", new String[] {path});
   }

   /**
    * Create the path of the rows of a type at a group level, at row 0 (the
    * key of a freehand layout's region, which takes only row paths).
    */
   public TableDataPath(int level, int type) {
      this(level, type, "string", new String[0], true, false);
      this.index = 0;
   }

   /**
    * Create a data path of a row inside a region (freehand layout).
    * @param index the row of the region.
    */
   public TableDataPath(int level, int type, int index) {
      this(level, type);
      this.index = index;
   }

   /**
    * Create a data path.
    * @param level group level, -1 if not grouped.
    * @param type HEADER, DETAIL ...
    * @param dtype data type name.
    * @param path column names.
    */
   public TableDataPath(int level, int type, String dtype, String[] path) {
      this.level = level;
      this.type = type;
      this.dtype = dtype;
      this.path = path == null ? new String[0] : path;
   }

   /**
    * Create a data path that is a row or column path.
    */
   public TableDataPath(int level, int type, String dtype, String[] path,
                        boolean row, boolean col) {
      this(level, type, dtype, path);
      this.row = row;
      this.col = col;
   }

   /**
    * Get the group level.
    */
   public int getLevel() {
      return level;
   }

   /**
    * Get the type.
    */
   public int getType() {
      return type;
   }

   /**
    * Get the data type name.
    */
   public String getDataType() {
      return dtype;
   }

   /**
    * Set the data type name.
    */
   public void setDataType(String dtype) {
      this.dtype = dtype;
   }

   /**
    * Get the column names.
    */
   public String[] getPath() {
      return path;
   }

   /**
    * Set the column names.
    */
   public void setPath(String[] path) {
      this.path = path == null ? new String[0] : path;
   }

   /**
    * Get the row index inside a region, -1 if none.
    */
   public int getIndex() {
      return index;
   }

   /**
    * Check if this is a row path.
    */
   public boolean isRow() {
      return row;
   }

   /**
    * Set if this is a row path.
    */
   public void setRow(boolean row) {
      this.row = row;
   }

   /**
    * Check if this is a column path.
    */
   public boolean isCol() {
      return col;
   }

   /**
    * Set if this is a column path.
    */
   public void setCol(boolean col) {
      this.col = col;
   }

   /**
    * Check if this is a cell path: neither a row nor a column path.
    */
   public boolean isCell() {
      return !row && !col;
   }

   /**
    * Write the path as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<tableDataPath level=\"" + level + "\" type=\"" + type +
                   "\" dataType=\"" + dtype + "\" index=\"" + index +
                   "\" row=\"" + row + "\" col=\"" + col + "\">");

      for(int i = 0; i < path.length; i++) {
         writer.print("<path><![CDATA[" + path[i] + "]]></path>");
      }

      writer.println("</tableDataPath>");
   }

   /**
    * Read the path from XML written by writeXML.
    */
   public void parseXML(Element elem) throws Exception {
      level = Integer.parseInt(attr(elem, "level", "-1"));
      type = Integer.parseInt(attr(elem, "type", "" + DETAIL));
      dtype = attr(elem, "dataType", "string");
      index = Integer.parseInt(attr(elem, "index", "-1"));
      row = "true".equals(elem.getAttribute("row"));
      col = "true".equals(elem.getAttribute("col"));
      NodeList list = elem.getElementsByTagName("path");
      path = new String[list.getLength()];

      for(int i = 0; i < path.length; i++) {
         Node node = list.item(i);
         path[i] = node.getTextContent();
      }
   }

   private static String attr(Element elem, String name, String def) {
      String val = elem.getAttribute(name);
      return val == null || val.length() == 0 ? def : val;
   }

   /**
    * Check if two data paths are equal.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof TableDataPath)) {
         return false;
      }

      TableDataPath p = (TableDataPath) obj;

      if(p.level != level || p.type != type || p.index != index ||
         p.row != row || p.col != col || p.path.length != path.length)
      {
         return false;
      }

      for(int i = 0; i < path.length; i++) {
         if(!path[i].equals(p.path[i])) {
            return false;
         }
      }

      return true;
   }

   /**
    * Hash code.
    */
   public int hashCode() {
      int hash = level * 31 + type + index * 7;

      for(int i = 0; i < path.length; i++) {
         hash = hash * 31 + path[i].hashCode();
      }

      return hash;
   }

   /**
    * Make a copy.
    */
   public Object clone() {
      try {
         TableDataPath p = (TableDataPath) super.clone();
         p.path = path.clone();
         return p;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * String representation.
    */
   public String toString() {
      StringBuilder str = new StringBuilder("TableDataPath[" + level + "," + type);

      for(int i = 0; i < path.length; i++) {
         str.append(i == 0 ? ":" : ",").append(path[i]);
      }

      return str.append("]").toString();
   }

   private int level;
   private int type;
   private String dtype;
   private String[] path;
   private int index = -1;
   private boolean row;
   private boolean col;
}
