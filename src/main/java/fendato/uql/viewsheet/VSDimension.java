package fendato.uql.viewsheet;

import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.AttributeRef;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * VSDimension is a dimension of a viewsheet cube: named levels from the top
 * down.
 */
public class VSDimension implements XDimension, XMLSerializable {
   /**
    * Create a dimension, to be read from XML.
    */
   public VSDimension() {
      super();
   }

   /**
    * Create a dimension.
    * @param name the name of the dimension.
    */
   public VSDimension(String name) {
      this.name = name;
   }

   /**
    * Get the name of the dimension.
    */
   @Override
   public String getName() {
      return name;
   }

   /**
    * Get the number of levels.
    */
   @Override
   public int getLevelCount() {
      return levels.size();
   }

   /**
    * Get the level at an index, 0 at the top.
    */
   @Override
   public XCubeMember getLevelAt(int idx) {
      return (XCubeMember) levels.get(idx);
   }

   /**
    * Get the levels, from the top down.
    */
   public XCubeMember[] getLevels() {
      return (XCubeMember[]) levels.toArray(new XCubeMember[levels.size()]);
   }

   /**
    * Get the levels from the top down to a level: to the level a user
    * drilled to (one below the drill levels of the dimension) if -1.
    * @param dinfo the drill levels of the user, null if none.
    * @param level the level, -1 for the drilled level.
    */
   public XCubeMember[] getLevels(DrillBoxInfo dinfo, int level) {
      if(level < 0) {
         level = dinfo == null ? 0 : dinfo.getDrillLevels(this).length;
      }

      int cnt = Math.min(level + 1, levels.size());
      return (XCubeMember[]) levels.subList(0, cnt).toArray(new XCubeMember[cnt]);
   }

   /**
    * Get the column of the dimension: that of its top level, else a
    * column named as the dimension.
    */
   public ColumnRef getColumnRef() {
      if(levels.size() > 0 && levels.get(0) instanceof VSDimensionMember) {
         return ((VSDimensionMember) levels.get(0)).getColumnRef();
      }

      return new ColumnRef(new AttributeRef(null, name));
   }

   /**
    * Get the data type of the dimension, that of its top level.
    */
   public String getDataType() {
      String type = levels.size() == 0 ? null : getLevelAt(0).getType();
      return type == null ? "string" : type;
   }

   /**
    * Add a level below the others.
    */
   public void addLevel(VSDimensionMember level) {
      levels.add(level);
   }

   /**
    * Get the index of a level by its name, -1 if the dimension has none of
    * the name.
    */
   @Override
   public int getScope(String level) {
      for(int i = 0; i < levels.size(); i++) {
         if(Tool.equals(level, getLevelAt(i).getName())) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Write the dimension and its levels.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<VSDimension name=\"" + Tool.escape(name) + "\">");

      for(int i = 0; i < levels.size(); i++) {
         getLevelAt(i).writeXML(writer);
      }

      writer.println("</VSDimension>");
   }

   /**
    * Read the dimension written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      levels.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "VSDimensionMember");

      for(int i = 0; i < list.getLength(); i++) {
         VSDimensionMember level = new VSDimensionMember();
         level.parseXML((Element) list.item(i));
         levels.add(level);
      }
   }

   /**
    * Clone the dimension with clones of its levels.
    */
   @Override
   public Object clone() {
      try {
         VSDimension dim = (VSDimension) super.clone();
         dim.levels = new Vector();

         for(int i = 0; i < levels.size(); i++) {
            dim.levels.add(getLevelAt(i).clone());
         }

         return dim;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private String name;
   private Vector levels = new Vector();
}
