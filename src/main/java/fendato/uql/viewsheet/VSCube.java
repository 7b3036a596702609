package fendato.uql.viewsheet;

import fendato.uql.XCube;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * VSCube is the cube a viewsheet assembly defines over its data: its
 * dimensions and its measures.
 */
public class VSCube implements XCube {
   /**
    * Create an empty cube.
    */
   public VSCube() {
      super();
   }

   /**
    * Get the name of the cube.
    */
   @Override
   public String getName() {
      return name;
   }

   /**
    * Set the name of the cube.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the dimensions.
    */
   @Override
   public Enumeration getDimensions() {
      return new Vector(dims).elements();
   }

   /**
    * Get a dimension by its name, null if the cube has none of the name.
    */
   @Override
   public XDimension getDimension(String name) {
      for(int i = 0; i < dims.size(); i++) {
         XDimension dim = (XDimension) dims.get(i);

         if(Tool.equals(name, dim.getName())) {
            return dim;
         }
      }

      return null;
   }

   /**
    * Set the dimensions.
    */
   @Override
   public void setDimensions(ArrayList dims) {
      this.dims = dims == null ? new ArrayList() : dims;
   }

   /**
    * Get the measures.
    */
   @Override
   public Enumeration getMeasures() {
      return new Vector(measures).elements();
   }

   /**
    * Check if the cube has neither dimensions nor measures.
    */
   public boolean isEmpty() {
      return dims.isEmpty() && measures.isEmpty();
   }

   /**
    * Get a measure by its name, null if the cube has none of the name.
    */
   @Override
   public XCubeMember getMeasure(String name) {
      for(int i = 0; i < measures.size(); i++) {
         XCubeMember measure = (XCubeMember) measures.get(i);

         if(Tool.equals(name, measure.getName())) {
            return measure;
         }
      }

      return null;
   }

   /**
    * Set the measures.
    */
   @Override
   public void setMeasures(ArrayList measures) {
      this.measures = measures == null ? new ArrayList() : measures;
   }

   /**
    * Write the cube, its dimensions and measures.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<VSCube class=\"" + getClass().getName() + "\"");

      if(name != null) {
         writer.print(" name=\"" + Tool.escape(name) + "\"");
      }

      writer.println(">");

      for(int i = 0; i < dims.size(); i++) {
         ((XMLSerializable) dims.get(i)).writeXML(writer);
      }

      for(int i = 0; i < measures.size(); i++) {
         XCubeMember measure = (XCubeMember) measures.get(i);
         writer.println("<measure class=\"" + measure.getClass().getName() + "\">");
         measure.writeXML(writer);
         writer.println("</measure>");
      }

      writeContents(writer);
      writer.println("</VSCube>");
   }

   /**
    * Write what a subclass adds to the cube.
    */
   protected void writeContents(PrintWriter writer) {
   }

   /**
    * Read the cube written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      dims = new ArrayList();
      measures = new ArrayList();
      NodeList list = Tool.getChildNodesByTagName(elem, "VSDimension");

      for(int i = 0; i < list.getLength(); i++) {
         VSDimension dim = new VSDimension();
         dim.parseXML((Element) list.item(i));
         dims.add(dim);
      }

      list = Tool.getChildNodesByTagName(elem, "measure");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         XCubeMember measure = (XCubeMember) Class.forName(Tool.getAttribute(node, "class"))
            .getDeclaredConstructor().newInstance();
         measure.parseXML(Tool.getFirstChildNode(node));
         measures.add(measure);
      }

      parseContents(elem);
   }

   /**
    * Read what a subclass adds to the cube.
    */
   protected void parseContents(Element elem) throws Exception {
   }

   /**
    * Clone the cube with clones of its dimensions and measures.
    */
   @Override
   public Object clone() {
      try {
         VSCube cube = (VSCube) super.clone();
         cube.dims = new ArrayList();
         cube.measures = new ArrayList();

         for(int i = 0; i < dims.size(); i++) {
            cube.dims.add(((XDimension) dims.get(i)).clone());
         }

         for(int i = 0; i < measures.size(); i++) {
            cube.measures.add(((XCubeMember) measures.get(i)).clone());
         }

         return cube;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private String name;
   private ArrayList dims = new ArrayList();
   private ArrayList measures = new ArrayList();
}
