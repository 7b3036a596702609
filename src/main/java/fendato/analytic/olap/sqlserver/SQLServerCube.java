/*
 * Holds a cube's name with its lists of dimensions and measures, and moves them to and from XML.
 * parseXML builds a SQLServerDimension for each Dimension child element and a SQLServerMeasure for
 * each Measure child element. writeXML writes the same element layout back, and clone makes a deep
 * copy through each member's own clone. The getters that look members up read the lists without a
 * null check, so a cube needs setDimensions, setMeasures, parseXML or clone to run before any
 * lookup.
 */
package fendato.analytic.olap.sqlserver;

import fendato.uql.XCube;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is an implementation of the cube interface.
 */
public class SQLServerCube implements XCube {
   /**
    * Create an empty cube.
    */
   public SQLServerCube() {
   }

   /**
    * Create a cube with the given name.
    */
   public SQLServerCube(String name) {
      this();
      this.name= name;
   }

   /**
    * Get the cube name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the cube name
    */
   public void setName(String name) {
      this.name= name;
   }

   /**
    * Get all dimensions of the cube.
    */
   public Enumeration getDimensions() {
      // The enumeration walks the stored list itself, so any change to that list shows through an
      // enumeration still in use.
      return new IteratorEnumeration(dimensions.iterator());
   }

   /**
    * Set the cube dimensions.
    */
   public void setDimensions(ArrayList dimVector) {
      // The list is stored as given, not copied, so later changes the caller makes to it also
      // change this cube.
      this.dimensions= dimVector;
   }

   /**
    * Get the dimension with given name.
    */
   public XDimension getDimension(String name) {
      SQLServerDimension dim= null;

      // Linear scan that returns the first match; every element must be a SQLServerDimension or
      // the cast fails. For a hierarchy dimension getName joins both names, so dimName "Time" with
      // hierName "Fiscal" matches "Time.Fiscal" but not "Time".
      for(int i = 0; i < dimensions.size(); i++) {
         dim= (SQLServerDimension) dimensions.get(i);

         if(dim.getName().equals(name)) {
            return dim;
         }
      }

      // Also reached when the list is empty.
      return null;
   }

   /**
    * Get all measure of the cube.
    */
   public Enumeration getMeasures() {
      return new IteratorEnumeration(measures.iterator());
   }

   /**
    * Set the cube measures.
    */
   public void setMeasures(ArrayList measureVector) {
      this.measures= measureVector;
   }

   /**
    * Get the measure with given name.
    */
   public XCubeMember getMeasure(String name) {
      SQLServerMeasure measure= null;

      // Matches on the plain measure name; if two measures share a name, the earlier one in the
      // list wins.
      for(int i = 0; i < measures.size(); i++) {
         measure = (SQLServerMeasure) measures.get(i);

         if(measure.getName().equals(name)) {
            return measure;
         }
      }

      return null;
   }

   /**
    * Write the cube object into the PrintWriter.
    */
   public void writeXML(PrintWriter writer) {
      // Dimensions are written before measures, and parseXML reads each kind by its own tag name.
      writer.print("<Cube name=\"");
      writer.print(Tool.escape(getName()));
      writer.println("\">");

      // A null list is skipped, so a cube that was never filled writes an empty Cube element.
      if(dimensions != null) {
         for(int i = 0; i < dimensions.size(); i++) {
            SQLServerDimension dimension= (SQLServerDimension) dimensions.get(i);
            dimension.writeXML(writer);
         }
      }

      if(measures != null) {
         for(int i = 0; i < measures.size(); i++) {
            SQLServerMeasure measure= (SQLServerMeasure) measures.get(i);
            measure.writeXML(writer);
         }
      }

      writer.println("</Cube>");
   }

   /**
    * Parse the Element and initiate the cube when reading from xml file.
    */
   public void parseXML(Element cubeTag) throws DOMException {
      String attr= null;

      // The name changes only when the attribute is present; otherwise the current name is kept.
      if((attr = Tool.getAttribute(cubeTag,"name")) != null) {
         setName(attr);
      }

      NodeList nodeList = Tool.getChildNodesByTagName(cubeTag, "Dimension");
      // Fresh lists replace any held before, and an element with no Dimension children gives an
      // empty list, not null.
      ArrayList dimensions= new ArrayList();

      for(int i = 0; i < nodeList.getLength(); i++) {
         SQLServerDimension dim= new SQLServerDimension();
         dim.parseXML((Element) nodeList.item(i));
         dimensions.add(dim);
      }

      setDimensions(dimensions);

      nodeList= Tool.getChildNodesByTagName(cubeTag, "Measure");
      ArrayList measures = new ArrayList();

      for(int i = 0; i < nodeList.getLength(); i++) {
         SQLServerMeasure measure= new SQLServerMeasure();
         measure.parseXML((Element) nodeList.item(i));
         measures.add(measure);
      }

      setMeasures(measures);
   }

   @Override
   public Object clone() {
      // Null lists in this cube become empty lists in the copy, so the copy's getters never meet a
      // null list.
      SQLServerCube cube= new SQLServerCube();
      cube.setName(name);

      ArrayList collection= new ArrayList();
      for(int i= 0; dimensions != null && i < dimensions.size(); i++) {
         collection.add(((SQLServerDimension) dimensions.get(i)).clone());
      }

      cube.setDimensions(collection);
      collection = new ArrayList();

      for(int i= 0; measures != null && i < measures.size(); i++) {
         collection.add(((SQLServerMeasure) measures.get(i)).clone());
      }

      cube.setMeasures(collection);

      return cube;
   }

   private String name= null;
   private ArrayList dimensions= null;
   private ArrayList measures= null;
}
