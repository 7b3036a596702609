/*
 * Hierarchical dimension whose levels are kept in a list indexed by level number, so position i
 * holds the level numbered i. It extends the shared dimension persistence by appending
 * dimensionType hierarchy and defaultHierarchy to the tag opened by the base writeXML. It then
 * writes each level as a child element, and parseXML rebuilds the list from the Level children.
 */
package fendato.analytic.olap.oracle;

import fendato.report.ReportLog;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OracleHierDimension extends OracleDimension implements
         XDimension, Cloneable {
   @Override
   boolean isDefaultHierarchyOrList() {
      return defaultHierarchy;
   }

   void setDefaultHierarchy(boolean def) {
      this.defaultHierarchy = def;
   }

   private void setDefaultHierarchy(String val) {
      // Only true, in any letter case, sets the flag; any other text clears it.
      setDefaultHierarchy(val.equalsIgnoreCase("true"));
   }

   @Override
   public int getLevelCount() {
      // levels starts null, so getLevelCount, getLevelAt and getScope need setLevels or parseXML
      // to have run first.
      return levels.size();
   }

   @Override
   public XCubeMember getLevelAt(int i) {
      return (XCubeMember) levels.get(i);
   }

   @Override
   public int getScope(String name) {
      // Returns the number of the first level whose name matches, or -1 when none does.
      for(int i = 0; i < levels.size(); i++) {
         OracleLevel level = (OracleLevel) levels.get(i);

         if(level.getName().equals(name)) {
            return level.getNumber();
         }
      }

      return -1;
   }

   void setLevels(ArrayList levels) {
      this.levels = levels;
   }

   /**
    * Write this dimension to the specified writer (for persistence).
    */
   @Override
   public void writeXML(PrintWriter writer) {
      super.writeXML(writer);
      writer.print("\" dimensionType=\"hierarchy");
      writer.print("\" defaultHierarchy=\"");
      writer.print(isDefaultHierarchyOrList());
      writer.println("\">");

      if(levels != null) {
         for(int i = 0; i < levels.size(); i++) {
            OracleLevel ilevel = (OracleLevel) levels.get(i);

            ilevel.writeXML(writer);
         }
      }

      writer.println("</Dimension>");
   }

   /**
    * Read this dimension from the specified node (for persistence).
    */
   @Override
   public void parseXML(Element tag) throws DOMException {
      super.parseXML(tag);

      String val = null;

      if((val = Tool.getAttribute(tag, "defaultHierarchy")) != null) {
         setDefaultHierarchy(val);
      }

      NodeList levels = Tool.getChildNodesByTagName(tag, "Level");
      ArrayList levels2 = new ArrayList();

      for(int i = 0; i < levels.getLength(); i++) {
         OracleLevel level = new OracleLevel();
         level.parseXML((Element) levels.item(i));

         try {
            // Each level is inserted at its own number, so Level elements must appear in ascending
            // order from 0. Numbers 0, 1, 2 fill positions 0, 1, 2, but a first level numbered 1
            // is an out-of-range index on the empty list and is logged and dropped.
            levels2.add(level.getNumber(), level);
         }
         // level number out of sequence, the level is skipped
         catch(Exception e) {
            ReportLog.print(e, ReportLog.ERROR);
         }
      }

      setLevels(levels2);
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      OracleHierDimension odim = (OracleHierDimension) super.clone();
      odim.setDefaultHierarchy(isDefaultHierarchyOrList());

      // Levels are cloned one by one only when there is at least one; otherwise the copy keeps
      // levels as super.clone produced it.
      if(getLevelCount() > 0) {
         ArrayList nlevels = new ArrayList(getLevelCount());

         for(int i = 0; i < levels.size(); i++) {
            nlevels.add(i, ((OracleLevel) getLevelAt(i)).clone());
         }

         odim.setLevels(nlevels);
      }

      return odim;
   }

   private boolean defaultHierarchy = true;
   private ArrayList levels = null;
}
