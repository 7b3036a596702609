package fendato.analytic.olap.db2;

import fendato.report.ReportLog;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DB2Dimension is the DataTransform object for cube dimensions.
 */
public class DB2Dimension implements XDimension, Cloneable, Serializable {
   /**
    * Empty Constructor.
    */
   public DB2Dimension() {
      super();
   }

   /**
    * Constructor.
    * @param name Name of dimension.
    */
   public DB2Dimension(String name) {
      this.name = name;
   }

   /**
    * Get name of dimension.
    * @return Name of dimension.
    */
   public String getName() {
      return name;
   }

   /**
    * Get scope value of an attribute.
    * Scope value is use to sort dimension attributes and
    * group attributes by scope.
    * @param attr Attribute name. (case sensitive)
    * @return scope value. -1, if attribute name not found.
    */
   public int getScope(String attr) {
      // This returns the level of the first level with a matching name. For levels built by the
      // connector, that is the 0-based hierarchy position; for parsed levels, it is the level
      // attribute.
      for(int i=0; i<levels.size(); i++) {
         DB2CubeMember l = (DB2CubeMember) levels.get(i);

         if(l.getName().equals(attr)) {
            return l.getLevel();
         }
      }

      return -1;
   }

   /**
    * Set whether this dimension is an attribute of cube.
    * @param e True, if this dimension is an attribute of cube.
    * False, otherwise.
    */
   public void setAttribute(boolean e) {
      this.isAttribute = e;
   }

   /**
    * Test if this dimension is an attribute of cube.
    * @return True, this dimension is an attribute of cube.
    */
   public boolean isAttribute() {
      return isAttribute;
   }

   /**
    * Set level members.
    * @param levels Levels.
    */
   public void setLevels(ArrayList levels) {
      this.levels = levels;
   }

   /**
    * Get number of levels (dimension attributes).
    * @return Number of levels.
    */
   public int getLevelCount() {
      if(levels != null) {
         return levels.size();
      }
      else {
         return 0;
      }
   }

   /**
    * Get level at position index.
    * @param index Index of level.
    * @return XCubeMember level object.
    */
   public XCubeMember getLevelAt(int index) {
      // Only the upper bound is checked here. A negative index throws from ArrayList.get instead.
      if(index >= levels.size()) {
         throw new ArrayIndexOutOfBoundsException();
      }

      return (XCubeMember) levels.get(index);
   }

   /**
    * Get level members.
    * @param levelName Level name. (case sensitive)
    * @return ArrayList with all members for the name level.
    */
   public ArrayList getLevelMembers(String levelName) {
      // This returns null when no level matches. Otherwise it returns the level's own members
      // list, so changing the result changes the level.
      ArrayList members = null;

      for(int i=0; i<levels.size(); i++) {
         DB2CubeMember level = (DB2CubeMember) levels.get(i);

         if(level.getName().equals(levelName)) {
            members = level.getMembers();
            break;
         }
      }

      return members;
   }

   /**
    * Parse xml element.
    */
   public void parseXML(Element ele) throws Exception {
      Object dom = null;
      String str = null;

      if((str = Tool.getAttribute(ele, "name")) != null) {
         name = str;
      }

      // Boolean parsing does not throw: any value other than "true", in any case, reads as false.
      if((str = Tool.getAttribute(ele, "isAttribute")) != null) {
         try {
            isAttribute = new Boolean(str).booleanValue();
         }
         catch(Exception ex1) {
         }
      }

      // Levels are appended to the existing list. Each is marked as a level so it writes back as a
      // Level element.
      NodeList nl = Tool.getChildNodesByTagName(ele, "Level");

      for(int i=0; i<nl.getLength(); i++) {
         Node level = nl.item(i);
         DB2CubeMember m = new DB2CubeMember();
         m.setRepresentationType(DB2CubeMember.REP_TYPE_LEVEL);
         m.parseXML((Element) level);
         levels.add(m);
      }
   }

   /**
    * Generate xml output.
    * @param writer PrintWriter.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<" + "Dimension" + " " +
                   "name" + "=\"");
      writer.print(Tool.escape(name) + "\" ");
      writer.print("isAttribute=\"");
      writer.print(isAttribute + "\">");
      writer.println();

      for(int i=0; (levels!=null)&&(i<levels.size()); i++) {
         DB2CubeMember l = (DB2CubeMember) levels.get(i);
         l.writeXML(writer);
      }

      writer.println("</" + "Dimension" + ">");
   }

   /**
    * Clone this dimension including levels.
    * @return Cloned object.
    */
   public Object clone() {
      DB2Dimension dim = null;
      ArrayList list = new ArrayList();

      try {
         // Levels are deep-cloned into a new list, and a null level list becomes empty in the
         // copy. If cloning fails, the error is logged and null is returned.
         dim = (DB2Dimension) super.clone();
         dim.name = name;
         dim.isAttribute = isAttribute;

         for(int i=0; (levels!=null)&&(i<levels.size()); i++) {
            DB2CubeMember l = (DB2CubeMember) levels.get(i);
            list.add(l.clone());
         }

         dim.setLevels(list);
      }
      catch(CloneNotSupportedException ex1) {
         ReportLog.print(ex1, ReportLog.ERROR);
      }

      return dim;
   }

   // private vars
   private String name = "";
   private boolean isAttribute = false;
   private ArrayList levels = new ArrayList();

}
