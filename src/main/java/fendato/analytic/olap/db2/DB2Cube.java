package fendato.analytic.olap.db2;

import fendato.report.ReportLog;
import fendato.uql.XCube;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DB2Cube is the DataTransform object for a DB2 Web Services cube.
 */
public class DB2Cube implements XCube {
   /**
    * Empty constructor.
    */
   public DB2Cube() {
      super();
   }

   /**
    * Constructor.
    * @param name Cube name.
    */
   public DB2Cube(String name) {
      this.name = name;
   }

   /**
    * Get cube name.
    * @return Cube name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set dimensions.
    * @param dims Cube dimensions.
    */
   public void setDimensions(ArrayList dims) {
      this.dimensions = dims;
   }

   /**
    * Get dimensions.
    * @return Cube dimensions.
    */
   public Enumeration getDimensions() {
      // Needs a non-null list. Unlike writeXML and clone, this method does not check for null.
      return new IteratorEnumeration(dimensions.iterator());
   }

   /**
    * Get cube dimension.
    * @param name String dimension name. (case sensitive)
    * @return XDimension dimension.
    */
   public XDimension getDimension(String name) {
      // This is a linear, case-sensitive match, and the first dimension with an equal name wins.
      // Every element must be a DB2Dimension or the cast throws.
      for(int i=0; i<dimensions.size(); i++) {
         DB2Dimension dim = (DB2Dimension) dimensions.get(i);

         if(dim.getName().equals(name)) {
            return dim;
         }
      }

      return null;
   }

   /**
    * Set measures.
    * @param measures Cube measures.
    */
   public void setMeasures(ArrayList measures) {
      this.measures = measures;
   }

   /**
    * Get measures.
    * @return Cube measures.
    */
   public Enumeration getMeasures() {
      return new IteratorEnumeration(measures.iterator());
   }

   /**
    * Get cube measure.
    * @param name String measure name. (case sensitive)
    * @return XCubeMember measure.
    */
   public XCubeMember getMeasure(String name) {
      // This is a linear, case-sensitive match, and the first measure with an equal name wins.
      // Every element must be a DB2CubeMember or the cast throws.
      for(int i=0; i<measures.size(); i++) {
         DB2CubeMember measure = (DB2CubeMember) measures.get(i);

         if(measure.getName().equals(name)) {
            return measure;
         }
      }

      return null;
   }

   /**
    * Generate xml output.
    * @param writer Print writer.
    */
   public void writeXML(PrintWriter writer) {
      // Only the name is escaped. Dimensions are written before measures, but parseXML selects
      // children by tag name, so it does not depend on that order.
      writer.print("<" + "Cube" + " " +
                   "name" + "=\"");
      writer.print(Tool.escape(name) + "\">");
      writer.println();

      for(int i=0; (dimensions!=null)&&(i<dimensions.size()); i++) {
         DB2Dimension d = (DB2Dimension) dimensions.get(i);
         d.writeXML(writer);
      }

      for(int i=0; (measures!=null)&&(i<measures.size()); i++) {
         DB2CubeMember m = (DB2CubeMember) measures.get(i);
         m.writeXML(writer);
      }

      writer.println("</" + "Cube" + ">");
   }

   /**
    * Parse xml element.
    * @param ele Xml element, which is an org.w3c.dom.Element.
    */
   public void parseXML(Element ele) throws Exception {
      Object dom = null;
      String str = null;

      // A missing name attribute keeps the current name.
      if((str = Tool.getAttribute(ele, "name")) != null) {
         name = str;
      }

      // Parsed dimensions and measures are appended to the existing lists, so parsing twice into
      // one cube duplicates them.
      NodeList nl = Tool.getChildNodesByTagName(ele, "Dimension");

      for(int i=0; i<nl.getLength(); i++) {
         Node dim = nl.item(i);
         DB2Dimension d = new DB2Dimension();
         d.parseXML((Element) dim);
         dimensions.add(d);
      }

      nl = Tool.getChildNodesByTagName(ele, "Measure");

      for(int i=0; i<nl.getLength(); i++) {
         Node measure = nl.item(i);
         DB2CubeMember m = new DB2CubeMember();
         // This marks the member as a measure, so getType reports "double" and writeXML emits a
         // Measure element.
         m.setRepresentationType(DB2CubeMember.REP_TYPE_MEASURE);
         m.parseXML((Element) measure);
         measures.add(m);
      }
   }

   /**
    * Clone this cube.
    * @return Cloned object.
    */
   public Object clone() {
      // Dimensions and measures are cloned one by one into new lists, so the copy shares no
      // children with this cube. A null list becomes an empty list in the copy. If cloning fails,
      // the error is logged and null is returned.
      DB2Cube xcube = null;
      ArrayList dlist = new ArrayList();
      ArrayList mlist = new ArrayList();

      try {
         xcube = (DB2Cube) super.clone();
         xcube.name = name;

         for(int i=0; (dimensions!=null)&&(i<dimensions.size()); i++) {
            DB2Dimension d = (DB2Dimension) dimensions.get(i);
            dlist.add(d.clone());
         }

         xcube.setDimensions(dlist);

         for(int i=0; (measures!=null)&&(i<measures.size()); i++) {
            DB2CubeMember m = (DB2CubeMember) measures.get(i);
            mlist.add(m.clone());
         }

         xcube.setMeasures(mlist);
      }
      catch(CloneNotSupportedException ex1) {
         ReportLog.print(ex1, ReportLog.ERROR);
      }

      return xcube;
   }

   // private vars
   private String name = "";
   private ArrayList dimensions = new ArrayList();
   private ArrayList measures = new ArrayList();
}
