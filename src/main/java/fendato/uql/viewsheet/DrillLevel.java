/*
 * Describes one level of a drill path: a column reference, a level number used for ordering, an
 * optional name and a selection list of the drilled values. The level is written as an XML
 * attribute, and the column, selection list and name are written as child elements. parseXML reads
 * the attributes before the contents. compareTo orders levels by number so a containing list can
 * sort them, while equals compares only the column and the selection list.
 */
package fendato.uql.viewsheet;

import fendato.report.ReportLog;
import fendato.uql.XDimension;
import fendato.uql.asset.AssetObject;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

public class DrillLevel implements AssetObject, Comparable {
   public DrillLevel() {
      super();
   }
   
   public DataRef getDataRef() {
      return column;
   }

   public void setDataRef(DataRef ref) {
      this.column = ref;
   }
   
   /**
    * Matches by name only, so two columns with the same name both belong to the dimension. A
    * column must be set before this is called.
    */
   public boolean belongsTo(XDimension dim) {
      return column.getName().equals(dim.getName());
   }

   public SelectionList getSelectionList() {
      return slist;
   }

   public void setSelectionList(SelectionList list) {
      // A null argument is replaced by an empty list, so getSelectionList returns a list rather
      // than null after this setter.
      this.slist = list == null ? new SelectionList() : list;
   }

   /**
    * Scans the selection list with equalsValue and stops at the first match; an empty list gives
    * false.
    */
   public boolean containsDrillValue(SelectionValue val) {
      for(int i = 0; i < slist.getSelectionValueCount(); i++) {
         if(slist.getSelectionValue(i).equalsValue(val)) {
            return true;
         }
      }

      return false;
   }

   public int getLevel() {
      return level;
   }

   public void setLevel(int level) {
      this.level = level;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get a string representation of this object.
    * @return string representation.
    */
   public String toString() {
      return "DrillLevel[col:" + column + ", name:" + name + ", values:" + slist + "]";
   }

   /**
    * Deep clone this object.
    */
   public Object clone() {
      try {
         DrillLevel level = (DrillLevel) super.clone();

         // super.clone shares the column and the list, so each is cloned when present to keep the
         // copy independent. On failure the error is logged and null is returned.
         if(column != null) {
            level.column = (DataRef) column.clone();
         }

         if(slist != null) {
            level.slist = (SelectionList) slist.clone();
         }

         return level;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return null;
   }

   /**
    * Parse an xml element.
    */
   public void parseXML(Element elem) throws Exception {
      parseAttributes(elem);
      parseContents(elem);
   }

   /**
    * Write data of this object to xml stream.
    */
   public void writeXML(PrintWriter writer) {
      // The start tag is left open so writeAttributes can append the level attribute before the
      // closing bracket.
      writer.print("<drillLevel class=\"" + getClass().getName() + "\" ");
      writeAttributes(writer);
      writer.println(">");
      writeContents(writer);
      writer.print("</drillLevel>");
   }

   /**
    * Write data of this object to xml stream.
    */
   protected void writeContents(PrintWriter writer) {
      if(column != null) {
         column.writeXML(writer);
      }

      if(slist != null) {
         slist.writeXML(writer);
      }

      if(name != null) {
         writer.print("<name>");
         // Wrapping the name in CDATA means characters such as < and & need no escaping.
         writer.print("<![CDATA[" + name + "]]>");
         writer.println("</name>");
      }
   }

   /**
    * Parse an xml element.
    */
   protected void parseContents(Element elem) throws Exception {
      // Each child is looked up by its tag. A missing dataRef, SelectionList or name element
      // leaves that field unchanged, so the default empty selection list survives.
      Element col = Tool.getChildNodeByTagName(elem, "dataRef");

      if(col != null) {
         column = AbstractDataRef.createDataRef(col);
      }

      Element flist = Tool.getChildNodeByTagName(elem, "SelectionList");

      if(flist != null) {
         slist = new SelectionList();
         slist.parseXML(flist);
      }

      Element el = Tool.getChildNodeByTagName(elem, "name");

      if(el != null) {
         name = Tool.getValue(el);
      }
   }

   /**
    * Write data of this object to xml stream.
    */
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" level=\"" + level + "\"");
   }

   /**
    * Parse an xml element.
    */
   protected void parseAttributes(Element elem) {
      // A level attribute that is not a decimal integer makes parseInt throw
      // NumberFormatException, which parseXML passes on to its caller.
      level = Integer.parseInt(Tool.getAttribute(elem, "level"));
   }

   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof DrillLevel)) {
         return false;
      }

      DrillLevel level2 = (DrillLevel) obj;

      // Level number and name are not compared, so two levels that differ only in those fields are
      // equal.
      if(!Tool.equals(column, level2.column)) {
         return false;
      }

      if(!Tool.equals(slist, level2.slist)) {
         return false;
      }

      return true;
   }

   /**
    * Check whether a selected value is the all value.
    */
   public boolean isAll() {
      // True only when some value is both selected and the all value; a null or empty list gives
      // false.
      for(int i = 0; slist != null && i < slist.getSelectionValueCount(); i++) {
         SelectionValue val = slist.getSelectionValue(i);

         if(val.isSelected() && val.isAll()) {
            return true;
         }
      }

      return false;
   }

   @Override
   public int compareTo(Object obj) {
      if(!(obj instanceof DrillLevel)) {
         return 1;
      }

      DrillLevel level2 = (DrillLevel) obj;
      // Sorts ascending by level: levels 3 and 1 give 2, so 3 sorts after 1. A non-DrillLevel
      // argument gives 1.
      return level - level2.level;
   }

   public void clearNull() {
      if(slist == null) {
         return;
      }

      // Iterates backwards so that each removal leaves the indices of the values still to be
      // checked unchanged.
      for(int i = slist.getSelectionValueCount() - 1; i >= 0; i--) {
         if(slist.getSelectionValue(i).isNull()) {
            slist.removeSelectionValue(i);
         }
      }
   }

   public boolean isEmpty() {
      return slist == null || slist.getSelectionValueCount() == 0;
   }

   private int level;
   private String name;
   private DataRef column;
   private SelectionList slist = new SelectionList();
}
