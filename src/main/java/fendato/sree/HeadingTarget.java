package fendato.sree;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * HeadingTarget, an entry of the table of contents of a generated report:
 * a heading or group header with the page location it is found at. The
 * path joins the labels of the enclosing headings; a path starting with
 * '#' is a target name.
 */
public class HeadingTarget implements Serializable {
   /**
    * Type of a group header of a grouped element.
    */
   public static final int GROUP = 4;

   /**
    * Create a heading target.
    * @param path the heading path.
    * @param loc the location in the pages.
    * @param type the heading level or GROUP.
    */
   public HeadingTarget(String path, PageLocation loc, int type) {
      this.path = path;
      this.type = type;
      this.loc = loc;
   }

   /**
    * Get the heading path.
    */
   public String getPath() {
      return path;
   }

   /**
    * Set the heading path.
    */
   public void setPath(String path) {
      this.path = path;
   }

   /**
    * Get the type: the heading level, or GROUP.
    */
   public int getType() {
      return type;
   }

   /**
    * Get the location in the pages.
    */
   public PageLocation getLocation() {
      return loc;
   }

   /**
    * Get the id of the element of a group header.
    */
   public String getElementID() {
      return elementID;
   }

   /**
    * Set the id of the element of a group header.
    */
   public void setElementID(String elementID) {
      this.elementID = elementID;
   }

   /**
    * Get the row of the element a group header starts at.
    */
   public int getBaseRow() {
      return baseRow;
   }

   /**
    * Set the row of the element a group header starts at.
    */
   public void setBaseRow(int baseRow) {
      this.baseRow = baseRow;
   }

   /**
    * Get the group level of a group header.
    */
   public int getGroupLevel() {
      return groupLevel;
   }

   /**
    * Set the group level of a group header.
    */
   public void setGroupLevel(int groupLevel) {
      this.groupLevel = groupLevel;
   }

   /**
    * Add a summary value of a group: its name and value.
    */
   public void addSummaryValue(String name, Object value) {
      summaries.addElement(new Object[] {name, value});
   }

   /**
    * Get the summary values, each an array {name, value}.
    */
   public Enumeration getSummaryValues() {
      return summaries.elements();
   }

   public String toString() {
      return path;
   }

   private String path;
   private int type;
   private PageLocation loc;
   private String elementID;
   private int baseRow;
   private int groupLevel;
   private Vector summaries = new Vector();
}
