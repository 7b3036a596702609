package fendato.analytic.olap.db2;

import fendato.report.ReportLog;
import fendato.uql.XCubeMember;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DB2CubeMember is the DataTransform object for
 * cube measures and levels (dimension attributes).
 */
public class DB2CubeMember implements XCubeMember {
   /**
    * Level representation type.
    */
   public static final int REP_TYPE_LEVEL = 0;

   /**
    * Measure representation type.
    */
   public static final int REP_TYPE_MEASURE = 1;

   /**
    * Level member representation type.
    */
   public static final int REP_TYPE_LEVEL_MEMBER = 2;

   /**
    * Empty constructor.
    */
   public DB2CubeMember() {
      super();
   }

   /**
    * Constructor.
    * @param name Name of member.
    */
   public DB2CubeMember(String name) {
      this.name = name;
   }

   /**
    * Get dataref.
    * @return dataref.
    */
   public DataRef getDataRef() {
      return dataRef;
   }

   /**
    * Get member name.
    * @return Member name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set measure type.
    * @param type Measure type.
    */
   public void setType(String type) {
      this.type = type;
   }

   /**
    * Get measure type.
    * @return Measure type string.
    */
   public String getType() {
      // The value given to setType is not read here. Measures always report "double", and levels
      // and level members report "string".
      String s = "string";

      if(representationType==REP_TYPE_MEASURE) {
         s = "double";
      }

      return s;
   }

   /**
    * Set level.
    * @param level Level.
    */
   public void setLevel(int level) {
      this.level = level;
   }

   /**
    * Get level.
    * @return Level.
    */
   public int getLevel() {
      return level;
   }

   /**
    * Set level members.
    * @param members ArrayList of level members.
    */
   public void setMembers(ArrayList members) {
      this.members = members;
   }

   /**
    * Get members.
    * @return ArrayList of level members.
    */
   public ArrayList getMembers() {
      return members;
   }

   /**
    * Set representation type.
    * @param type Representation type.
    */
   public void setRepresentationType(int type) {
      this.representationType = type;
   }

   /**
    * Rename member.
    * @param name New member name.
    */
   public void setName(String name) {
      // A blank or whitespace-only name is ignored and the previous name is kept. A null argument
      // throws.
      if(!name.trim().equals("")) {
         this.name = name;
      }
   }

   /**
    * Get folder.
    * @return null No folder support.
    */
   public String getFolder() {
      return null;
   }

   public String toString() {
      return name;
   }

   /**
    * Set parent name.
    * @param parentName Parent level name.
    */
   public void setParentName(String parentName) {
      this.parentName = parentName;
   }

   /**
    * Set dimension name.
    * @param name Name of dimension this member belongs to.
    */
   public void setDimensionName(String name) {
      this.dimensionName = name;
   }

   /**
    * Get dimension name.
    * @return Name of dimension this member belongs to.
    */
   public String getDimensionName() {
      return dimensionName;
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

      if((str = Tool.getAttribute(ele, "type")) != null) {
         type = str;
      }

      if((str = Tool.getAttribute(ele, "level")) != null) {
         // A non-numeric level attribute throws NumberFormatException, which ends parsing of this
         // element.
         level = new Integer(str).intValue();
      }

      if((str = Tool.getAttribute(ele, "parentName")) !=
         null)
      {
         parentName = str;
      }

      if((str = Tool.getAttribute(ele, "dimensionName")) !=
         null) {
         dimensionName = str;
      }

      // Nested LevelMember elements are parsed recursively as level members and appended to any
      // existing members.
      NodeList nl = Tool.getChildNodesByTagName(ele,
                                                "LevelMember");

      for(int i=0; i<nl.getLength(); i++) {
         Node lm = nl.item(i);
         DB2CubeMember m = new DB2CubeMember();
         m.setRepresentationType(REP_TYPE_LEVEL_MEMBER);
         m.parseXML((Element) lm);
         members.add(m);
      }
   }

   /**
    * Generate xml output.
    * @param writer Writer.
    */
   public void writeXML(PrintWriter writer) {
      String nodeName = "";

      // Unknown representation types are written as Level, the same tag used for the default type.
      switch(this.representationType) {
         case REP_TYPE_LEVEL:
            nodeName = "Level";
            break;
         case REP_TYPE_MEASURE:
            nodeName = "Measure";
            break;
         case REP_TYPE_LEVEL_MEMBER:
            nodeName = "LevelMember";
            break;
         default: nodeName = "Level";
      }

      writer.print("<" + nodeName + " " +
                   "name"
                   + "=\"");
      writer.print(Tool.escape(name) + "\" ");
      writer.print("type" + "=\"");
      // Only name, parentName and dimensionName are escaped. Type and level are written as they
      // are.
      writer.print(type + "\" ");
      writer.print("level" + "=\"");
      writer.print(level + "\" ");
      writer.print("parentName" + "=\"");
      writer.print(Tool.escape(parentName) + "\" ");
      writer.print("dimensionName" + "=\"");
      writer.println(Tool.escape(dimensionName) + "\">");

      // Child members are written recursively inside this element, matching the LevelMember
      // elements that parseXML reads.
      for(int i=0; (members!=null)&&(i<members.size()); i++) {
         DB2CubeMember m = (DB2CubeMember) members.get(i);
         m.writeXML(writer);
      }

      writer.println("</" + nodeName + ">");
   }

   /**
    * Clone this cube member.
    * @return Cloned object.
    */
   public Object clone() {
      // Scalar fields are copied explicitly and members are deep-cloned into a new list. Unlike
      // the other loops, this one needs members to be non-null. dataRef stays as super.clone left
      // it.
      DB2CubeMember xcubeMember = null;
      ArrayList list = new ArrayList();

      try {
         xcubeMember = (DB2CubeMember) super.clone();
         xcubeMember.name = name;
         xcubeMember.type = type;
         xcubeMember.level = level;
         xcubeMember.representationType = representationType;
         xcubeMember.parentName = parentName;
         xcubeMember.dimensionName = dimensionName;

         for(int i=0; i<members.size(); i++) {
            DB2CubeMember m = (DB2CubeMember) members.get(i);
            list.add(m.clone());
         }

         xcubeMember.setMembers(list);
      }
      catch(CloneNotSupportedException ex1) {
         ReportLog.print(ex1, ReportLog.ERROR);
      }

      return xcubeMember;
   }

   // private vars
   private DataRef dataRef = null;
   private String name = "";
   private String type = "";
   /**
    * -1 means the level was never set. The connector assigns 0-based positions within a hierarchy.
    */
   private int level = -1;
   private ArrayList members = new ArrayList();
   private int representationType = REP_TYPE_LEVEL;
   private String parentName = "";
   private String dimensionName = "";
}
