package fendato.uql.erm;

import fendato.uql.XCube;
import fendato.uql.XDimension;

import fendato.util.Tool;
import fendato.util.XMLSerializable;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XLogicalModel is the business view of a data model: entities of
 * attributes, mapped to the tables of a partition. With dimensions or
 * measures it is a cube of its data model.
 */
public class XLogicalModel implements XCube, XMLSerializable, Cloneable, Serializable {
   /**
    * Create an unnamed model.
    */
   public XLogicalModel() {
      super();
   }

   /**
    * Create a model.
    */
   public XLogicalModel(String name) {
      this.name = name;
   }

   /**
    * Get the model name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the model name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the description.
    */
   public String getDescription() {
      return desc;
   }

   /**
    * Set the description.
    */
   public void setDescription(String desc) {
      this.desc = desc;
   }

   /**
    * Get the name of the data source of the data model holding this model.
    */
   public String getDataSource() {
      return dmodel == null ? null : dmodel.getDataSource();
   }

   /**
    * Set the data model holding this model.
    */
   void setDataModel(XDataModel dmodel) {
      this.dmodel = dmodel;
   }

   /**
    * Get the name of the partition the entities are mapped to.
    */
   public String getPartition() {
      return partition;
   }

   /**
    * Set the name of the partition the entities are mapped to.
    */
   public void setPartition(String partition) {
      this.partition = partition;
   }

   /**
    * Add an entity, replacing one of the same name.
    */
   public void addEntity(XEntity entity) {
      removeEntity(entity.getName());
      entities.addElement(entity);
   }

   /**
    * Get an entity by name, or null.
    */
   public XEntity getEntity(String name) {
      for(int i = 0; i < entities.size(); i++) {
         XEntity entity = (XEntity) entities.elementAt(i);

         if(Tool.equals(name, entity.getName())) {
            return entity;
         }
      }

      return null;
   }

   /**
    * Get the entities.
    */
   public Iterator getEntities() {
      return entities.iterator();
   }

   /**
    * Remove an entity.
    */
   public void removeEntity(String name) {
      XEntity entity = getEntity(name);

      if(entity != null) {
         entities.removeElement(entity);
      }
   }

   /**
    * Get a dimension by name, or null.
    */
   public XDimension getDimension(String name) {
      for(int i = 0; i < dimensions.size(); i++) {
         XDimension dim = (XDimension) dimensions.elementAt(i);

         if(Tool.equals(name, dim.getName())) {
            return dim;
         }
      }

      return null;
   }

   /**
    * Get the dimensions.
    */
   public Enumeration getDimensions() {
      return dimensions.elements();
   }

   /**
    * Set the dimensions.
    */
   @Override
   public void setDimensions(ArrayList dims) {
      dimensions = new Vector(dims);
   }

   /**
    * Get the measures.
    */
   @Override
   public Enumeration getMeasures() {
      return measures.elements();
   }

   /**
    * Set the measures.
    */
   @Override
   public void setMeasures(ArrayList measures) {
      this.measures = new Vector(measures);
   }

   /**
    * Get a measure by name, or null.
    */
   public XMeasure getMeasure(String name) {
      for(int i = 0; i < measures.size(); i++) {
         XMeasure measure = (XMeasure) measures.elementAt(i);

         if(Tool.equals(name, measure.getName())) {
            return measure;
         }
      }

      return null;
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<logicalModel name=\"" + Tool.escape(name) + "\"");

      if(partition != null) {
         writer.print(" partition=\"" + Tool.escape(partition) + "\"");
      }

      writer.println(">");

      if(desc != null) {
         writer.println("<description><![CDATA[" + desc + "]]></description>");
      }

      for(int i = 0; i < entities.size(); i++) {
         ((XEntity) entities.elementAt(i)).writeXML(writer);
      }

      for(int i = 0; i < dimensions.size(); i++) {
         ((ERMDimension) dimensions.elementAt(i)).writeXML(writer);
      }

      for(int i = 0; i < measures.size(); i++) {
         ((XMeasure) measures.elementAt(i)).writeXML(writer);
      }

      writer.println("</logicalModel>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      partition = Tool.getAttribute(elem, "partition");
      Element node = Tool.getChildNodeByTagName(elem, "description");
      desc = node == null ? null : Tool.getValue(node);
      entities.removeAllElements();
      NodeList list = Tool.getChildNodesByTagName(elem, "entity");

      for(int i = 0; i < list.getLength(); i++) {
         XEntity entity = new XEntity();
         entity.parseXML((Element) list.item(i));
         entities.addElement(entity);
      }

      dimensions.removeAllElements();
      list = Tool.getChildNodesByTagName(elem, "Dimension");

      for(int i = 0; i < list.getLength(); i++) {
         ERMDimension dim = new ERMDimension();
         dim.parseXML((Element) list.item(i));
         dimensions.addElement(dim);
      }

      measures.removeAllElements();
      list = Tool.getChildNodesByTagName(elem, "Measure");

      for(int i = 0; i < list.getLength(); i++) {
         XMeasure measure = new XMeasure(null);
         measure.parseXML((Element) list.item(i));
         measures.addElement(measure);
      }
   }

   @Override
   public Object clone() {
      try {
         XLogicalModel model = (XLogicalModel) super.clone();
         model.entities = new Vector();

         for(int i = 0; i < entities.size(); i++) {
            model.entities.addElement(((XEntity) entities.elementAt(i)).clone());
         }

         model.dimensions = (Vector) dimensions.clone();
         model.measures = (Vector) measures.clone();

         return model;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the model name.
    */
   @Override
   public String toString() {
      return name;
   }

   private String name;
   private String desc;
   private String partition;
   private transient XDataModel dmodel;
   private Vector entities = new Vector();
   private Vector dimensions = new Vector(); // ERMDimension
   private Vector measures = new Vector(); // XMeasure
}
