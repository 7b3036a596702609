/*
 * Holds the metadata of one Oracle OLAP cube: a real name, an optional display name, an owner, and
 * lists of dimensions and measures. Lookups and enumerations read those lists and treat a null
 * list as empty. writeXML and parseXML persist the same attributes and child elements as a Cube
 * element, delegating each dimension and measure to its own writeXML/parseXML. parseXML picks the
 * dimension subclass from each Dimension element's dimensionType attribute. clone builds a new
 * cube whose lists hold clones of the originals.
 */
package fendato.analytic.olap.oracle;

import fendato.uql.XCube;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OracleCube implements XCube, Cloneable {
   public OracleCube() {
   }

   /**
    * Get the display name of the cube.
    * @return cube name.
    */
   @Override
   public String getName() {
      // The display name wins when set, otherwise the real name is used; for example, real name
      // CUBE1 with display name Sales returns Sales.
      return (displayName != null) ? displayName : realName;
   }

   /**
    * Get the real name of the cube.
    * @return cube name.
    */
   String getRealName() {
      return realName;
   }

   /**
    * Get the display name of the cube.
    * @return cube name.
    */
   String getDisplayName() {
      return displayName;
   }

   /**
    * Set the real name of the cube.
    */
   public void setRealName(String name) {
      this.realName = name;
   }

   /**
    * Set the display name of the cube.
    */
   public void setDisplayName(String name) {
      this.displayName = name;
   }

   /**
    * Get the owner of this cube.
    */
   String getOwner() {
      return owner;
   }

   /**
    * Set the owner of this cube.
    */
   void setOwner(String owner) {
      this.owner = owner;
   }

   /**
    * Get dimensions of the cube.
    * @return enumeration of XDimension objects.
    */
   @Override
   public Enumeration getDimensions() {
      // A null dimension list yields an empty enumeration rather than null.
      return new IteratorEnumeration((dimensions != null ? dimensions : new ArrayList()).iterator());
   }

   /**
    * Set dimensions of the cube.
    */
   public void setDimensions(ArrayList dims) {
      this.dimensions = dims;
   }

   /**
    * Linear search returning the first dimension whose getName equals the argument exactly, or
    * null. Every element must be an OracleDimension or the cast fails.
    */
   public XDimension getDimension(String name) {
      XDimension rc = null;

      if(dimensions == null) {
         return null;
      }

      for(int i = 0; i < dimensions.size(); i++) {
         OracleDimension dimension = (OracleDimension) dimensions.get(i);

         if(dimension.getName().equals(name)) {
            rc = dimension;
            break;
         }
      }

      return rc;
   }

   /**
    * Get measures of the cube.
    * @return enumeration of XCubeMember objects.
    */
   @Override
   public Enumeration getMeasures() {
      return new IteratorEnumeration((measures != null ? measures : new ArrayList()).iterator());
   }

   /**
    * Set measures of the cube.
    */
   public void setMeasures(ArrayList meas) {
      this.measures = meas;
   }

   /**
    * Same first-match search over measures, which must all be OracleMeasure.
    */
   public XCubeMember getMeasure(String name) {
      XCubeMember rc = null;

      if(measures == null) {
         return null;
      }

      for(int i = 0; i < measures.size(); i++) {
         OracleMeasure measure = (OracleMeasure) measures.get(i);

         if(measure.getName().equals(name)) {
            rc = measure;
            break;
         }
      }

      return rc;
   }

   /**
    * Write this cube to the specified writer (for persistence).
    */
   public void writeXML(PrintWriter writer) {
      // The opening tag always carries realName and owner, while displayName is written only when
      // set. Each attribute's closing quote is printed together with the next attribute.
      writer.print("<Cube realName=\"");
      writer.print(Tool.escape(getRealName()));

      if(getDisplayName() != null) {
         writer.print("\" displayName=\"");
         writer.print(Tool.escape(getDisplayName()));
      }

      writer.print("\" owner=\"");
      writer.print(Tool.escape(getOwner()));
      writer.println("\">");

      // Child elements follow in order, all dimensions then all measures, and parseXML reads them
      // back by tag name.
      if(dimensions != null) {
         for(Iterator iter = dimensions.iterator(); iter.hasNext();) {
            OracleDimension odim = (OracleDimension) iter.next();

            odim.writeXML(writer);
         }
      }

      if(measures != null) {
         for(Iterator iter = measures.iterator(); iter.hasNext();) {
            OracleMeasure odim = (OracleMeasure) iter.next();

            odim.writeXML(writer);
         }
      }

      writer.println("</Cube>");
   }

   /**
    * Read this cube from the specified node (for persistence).
    */
   public void parseXML(Element tag) throws DOMException {
      String val = null;

      // An attribute missing from the element leaves the current value untouched, so parsing into
      // a reused cube keeps its old names or owner.
      if((val = Tool.getAttribute(tag, "realName")) != null) {
         setRealName(val);
      }

      if((val = Tool.getAttribute(tag, "displayName")) != null) {
         setDisplayName(val);
      }

      if((val = Tool.getAttribute(tag, "owner")) != null) {
         setOwner(val);
      }

      // Unlike the name attributes, both lists are always replaced, with an empty list when there
      // are no matching children.
      NodeList dims = Tool.getChildNodesByTagName(tag, "Dimension");
      ArrayList dims2 = new ArrayList();

      for(int i = 0; i < dims.getLength(); i++) {
         OracleDimension dim = null;
         // The type string written by the dimension subclasses decides the class: list and value
         // have their own classes, and any other value, such as hierarchy, becomes
         // OracleHierDimension.
         String dtype = Tool.getAttribute((Element) dims.item(i),
               "dimensionType");

         try {
            if(dtype.equals("list")) {
               dim = new OracleListDimension();
            }
            else if(dtype.equals("value")) {
               dim = new OracleValueDimension();
            }
            else {
               dim = new OracleHierDimension();
            }
         }
         // no dimension type given, treat it as a hierarchy
         catch(NullPointerException ex) {
            dim = new OracleHierDimension();
         }

         dim.parseXML((Element) dims.item(i));
         dims2.add(dim);
      }

      setDimensions(dims2);

      NodeList meas = Tool.getChildNodesByTagName(tag, "Measure");
      ArrayList meas2 = new ArrayList();

      for(int i = 0; i < meas.getLength(); i++) {
         OracleMeasure mem = new OracleMeasure();
         mem.parseXML((Element) meas.item(i));
         meas2.add(mem);
      }

      setMeasures(meas2);
   }

   /**
    * Names and owner are copied by reference. Each dimension and measure is cloned individually so
    * the copy's lists can change without touching this cube, while null lists stay null.
    */
   public Object clone() {
      OracleCube ocube = new OracleCube();

      ocube.setRealName(getRealName());
      ocube.setDisplayName(getDisplayName());
      ocube.setOwner(getOwner());

      if(dimensions != null) {
         ArrayList ndim = new ArrayList(dimensions.size());

         for(int i = 0; i < dimensions.size(); i++) {
            ndim.add(i, ((OracleDimension) dimensions.get(i)).clone());
         }

         ocube.setDimensions(ndim);
      }

      if(measures != null) {
         ArrayList nmes = new ArrayList(measures.size());

         for(int i = 0; i < measures.size(); i++) {
            nmes.add(i, ((OracleMeasure) measures.get(i)).clone());
         }

         ocube.setMeasures(nmes);
      }

      return ocube;
   }

   private String owner = null;
   private String realName = null;
   private String displayName = null;
   /**
    * Both lists start null; writeXML, the lookups and clone all accept a null list.
    */
   private ArrayList dimensions = null;
   private ArrayList measures = null;
}
