/*
 * Keeps an ordered list of DrillLevel entries and stores it as XML. Callers fill the list with
 * setDrillLevels or addDrillLevel. They can read it back in insertion order, or filtered to one
 * dimension and sorted by level, and can remove levels by dimension or by index. writeXML nests
 * each level's own XML inside a drillLevels element, and parseXML rebuilds the list from that
 * element, replacing what was held.
 */
package fendato.uql.viewsheet;

import fendato.report.ReportLog;
import fendato.uql.XDimension;
import fendato.uql.asset.AssetObject;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DrillBoxInfo implements AssetObject {
   public DrillBoxInfo() {
      super();
   }

   public DrillLevel[] getDrillLevels() {
      DrillLevel[] levels = new DrillLevel[this.levels.size()];
      this.levels.toArray(levels);

      return levels;
   }

   /**
    * Keeps only the levels whose column name equals the dimension name, then sorts them ascending
    * by level number through DrillLevel.compareTo. For levels numbered 2, 0, 1 the result is 0, 1,
    * 2, while the no-argument getter keeps insertion order.
    */
   public DrillLevel[] getDrillLevels(XDimension dim) {
      List list = new ArrayList();

      for(int i = 0; i < levels.size(); i++) {
         DrillLevel level = (DrillLevel) levels.get(i);

         if(level.belongsTo(dim)) {
            list.add(level);
         }
      }

      DrillLevel[] levels = new DrillLevel[list.size()];
      list.toArray(levels);
      Arrays.sort(levels);

      return levels;
   }

   public int getDrillLevelCount() {
      return levels.size();
   }

   /**
    * Replaces the current levels with the array's entries in array order, adding each reference as
    * given.
    */
   public void setDrillLevels(DrillLevel[] levels) {
      clear();

      for(int i = 0; i < levels.length; i++) {
         addDrillLevel(levels[i]);
      }
   }

   public DrillLevel getDrillLevel(int index) {
      return (DrillLevel) levels.get(index);
   }

   /**
    * Walks from the end so that removing an entry does not shift an unchecked one into the current
    * index; a forward loop would skip the second of two adjacent matches.
    */
   public void removeDrillLevels(XDimension dim) {
      for(int i = levels.size() - 1; i >= 0; i--) {
         if(((DrillLevel) levels.get(i)).belongsTo(dim)) {
            levels.remove(i);
         }
      }
   }

   public void removeDrillLevel(int index) {
      levels.remove(index);
   }

   public void removeDrillLevels() {
      levels.clear();
   }

   public void addDrillLevel(DrillLevel level) {
      levels.add(level);
   }

   /**
    * Get a string representation of this object.
    * @return string representation.
    */
   public String toString() {
      return "DrillBoxInfo: [" + levels + "]";
   }

   /**
    * Deep clone this object.
    */
   public Object clone() {
      try {
         DrillBoxInfo info = (DrillBoxInfo) super.clone();
         // super.clone copies the levels reference, so without a fresh list the copy would share
         // the original's levels. On any failure the error is logged and null is returned.
         info.levels = new ArrayList();

         for(int i = 0; i < getDrillLevelCount(); i++) {
            info.addDrillLevel((DrillLevel) getDrillLevel(i).clone());
         }

         return info;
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
      parseContents(elem);
   }

   /**
    * Write data of this object to xml stream.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<drillBoxInfo class=\"" + getClass().getName() + "\">");
      writeContents(writer);
      writer.print("</drillBoxInfo>");
   }

   /**
    * Write data of this object to xml stream.
    */
   protected void writeContents(PrintWriter writer) {
      // The drillLevels wrapper is written even when there are no levels, and parseContents reads
      // the levels back from it.
      writer.print("<drillLevels>");
      for(int i = 0; i < getDrillLevelCount(); i++) {
         getDrillLevel(i).writeXML(writer);
      }
      writer.println("</drillLevels>");
   }

   /**
    * Parse an xml element.
    */
   protected void parseContents(Element elem) throws Exception {
      // Clearing first makes a parse replace the list. If there is no drillLevels element the list
      // stays empty; otherwise each drillLevel child is appended in document order.
      levels.clear();

      Element flevels = Tool.getChildNodeByTagName(elem, "drillLevels");

      if(flevels != null) {
         NodeList levels = Tool.getChildNodesByTagName(flevels, "drillLevel");

         if(levels != null && levels.getLength() > 0) {
            for(int i = 0; i < levels.getLength(); i++) {
               DrillLevel level = new DrillLevel();
               level.parseXML((Element) levels.item(i));
               this.levels.add(level);
            }
         }
      }
   }

   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof DrillBoxInfo)) {
         return false;
      }

      DrillBoxInfo info = (DrillBoxInfo) obj;

      // List equality compares levels pairwise and in order with DrillLevel.equals, which looks
      // only at the column and the selection list.
      return levels.equals(info.levels);
   }

   public void clear() {
      levels.clear();
   }

   public boolean isEmpty() {
      return levels.size() == 0;
   }

   public void clearNull() {
      for(int i = levels.size() - 1; i >= 0; i--) {
         ((DrillLevel) levels.get(i)).clearNull();
      }
   }

   private List levels = new ArrayList();
}
