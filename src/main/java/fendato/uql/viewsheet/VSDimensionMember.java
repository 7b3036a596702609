package fendato.uql.viewsheet;

import fendato.uql.XCubeMember;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * VSDimensionMember is a level of a viewsheet dimension: a column and, on a
 * map, the map layer its values are features of.
 */
public class VSDimensionMember implements XCubeMember {
   /**
    * Create a level, to be read from XML.
    */
   public VSDimensionMember() {
      super();
   }

   /**
    * Get the name of the level, the name of its column.
    */
   @Override
   public String getName() {
      return ref == null ? null : ref.getName();
   }

   /**
    * Get the data type of the level.
    */
   @Override
   public String getType() {
      return ref == null ? null : ref.getDataType();
   }

   /**
    * A viewsheet level is in no folder.
    */
   @Override
   public String getFolder() {
      return null;
   }

   /**
    * Get the column of the level.
    */
   @Override
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Get the column of the level as a worksheet column, or null.
    */
   public ColumnRef getColumnRef() {
      return ref == null || ref instanceof ColumnRef ? (ColumnRef) ref : new ColumnRef(ref);
   }

   /**
    * Set the column of the level.
    */
   public void setDataRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Get the id of the map layer the level's values are features of.
    */
   public int getMapLayerID() {
      return layer;
   }

   /**
    * Get the date option (DateRangeRef) the values of a date level are
    * grouped by, the year if none is set.
    */
   public int getDateOption() {
      return dateOption;
   }

   /**
    * Set the id of the map layer the level's values are features of.
    */
   public void setMapLayerID(int layer) {
      this.layer = layer;
   }

   /**
    * Write the level.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<VSDimensionMember layer=\"" + layer + "\" dateOption=\"" +
         dateOption + "\">");

      if(ref != null) {
         ref.writeXML(writer);
      }

      writer.println("</VSDimensionMember>");
   }

   /**
    * Read the level written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "layer");
      layer = val == null ? -1 : Integer.parseInt(val);
      val = Tool.getAttribute(elem, "dateOption");
      dateOption = val == null ? 0 : Integer.parseInt(val);
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");
      ref = node == null ? null : AbstractDataRef.createDataRef(node);
   }

   /**
    * Clone the level with a copy of its column.
    */
   @Override
   public Object clone() {
      try {
         VSDimensionMember member = (VSDimensionMember) super.clone();
         member.ref = ref == null ? null : (DataRef) ref.clone();
         return member;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private DataRef ref;
   private int dateOption;
   private int layer = -1;
}
