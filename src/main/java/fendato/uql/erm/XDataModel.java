package fendato.uql.erm;

import fendato.uql.XCube;
import fendato.uql.XDomain;
import fendato.util.DataSpace;
import fendato.util.Tool;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XDataModel is the model of a data source: partitions of its tables, the
 * logical models built on them, and the cubes of its OLAP domain.
 */
public class XDataModel implements XDomain {
   /**
    * Create a model of no data source.
    */
   public XDataModel() {
      super();
   }

   /**
    * Create the model of a data source.
    */
   public XDataModel(String datasource) {
      this.datasource = datasource;
   }

   @Override
   public String getDataSource() {
      return datasource;
   }

   @Override
   public void setDataSource(String datasource) {
      this.datasource = datasource;
   }

   /**
    * Get a partition by name, or null.
    */
   public XPartition getPartition(String name) {
      for(int i = 0; i < partitions.size(); i++) {
         XPartition part = (XPartition) partitions.elementAt(i);

         if(Tool.equals(name, part.getName())) {
            return part;
         }
      }

      return null;
   }

   /**
    * Get the names of the partitions.
    */
   public String[] getPartitionNames() {
      String[] names = new String[partitions.size()];

      for(int i = 0; i < names.length; i++) {
         names[i] = ((XPartition) partitions.elementAt(i)).getName();
      }

      return names;
   }

   /**
    * Get the partitions.
    */
   public Enumeration getPartitions() {
      return partitions.elements();
   }

   /**
    * Add a partition, replacing one of the same name.
    */
   public void addPartition(XPartition part) {
      removePartition(part.getName());
      partitions.addElement(part);
   }

   /**
    * Remove a partition.
    */
   public void removePartition(String name) {
      XPartition part = getPartition(name);

      if(part != null) {
         partitions.removeElement(part);
      }
   }

   /**
    * Get a logical model by name, or null.
    */
   public XLogicalModel getLogicalModel(String name) {
      for(int i = 0; i < models.size(); i++) {
         XLogicalModel model = (XLogicalModel) models.elementAt(i);

         if(Tool.equals(name, model.getName())) {
            return model;
         }
      }

      return null;
   }

   /**
    * Get the names of the logical models.
    */
   public Enumeration getLogicalModelNames() {
      Vector names = new Vector();

      for(int i = 0; i < models.size(); i++) {
         names.addElement(((XLogicalModel) models.elementAt(i)).getName());
      }

      return names.elements();
   }

   /**
    * Add a logical model, replacing one of the same name.
    */
   public void addLogicalModel(XLogicalModel model) {
      removeLogicalModel(model.getName());
      model.setDataModel(this);
      models.addElement(model);
   }

   /**
    * Get a virtual private model by its name, null if there is none.
    */
   public VirtualPrivateModel getVirtualPrivateModel(String name) {
      for(int i = 0; i < vpms.size(); i++) {
         VirtualPrivateModel vpm = (VirtualPrivateModel) vpms.elementAt(i);

         if(vpm.getName().equals(name)) {
            return vpm;
         }
      }

      return null;
   }

   /**
    * Get the virtual private models.
    */
   public Enumeration getVirtualPrivateModels() {
      return vpms.elements();
   }

   /**
    * Add a virtual private model, replacing one of the same name.
    */
   public void addVirtualPrivateModel(VirtualPrivateModel vpm) {
      vpms.removeElement(getVirtualPrivateModel(vpm.getName()));
      vpms.addElement(vpm);
   }

   /**
    * Remove a logical model.
    */
   public void removeLogicalModel(String name) {
      XLogicalModel model = getLogicalModel(name);

      if(model != null) {
         models.removeElement(model);
      }
   }

   /**
    * Get the cubes: those given to the domain, then each logical model that
    * has dimensions or measures, a cube of the same name.
    */
   @Override
   public Enumeration getCubes() {
      ArrayList list = new ArrayList(cubes);

      for(int i = 0; i < models.size(); i++) {
         XLogicalModel model = (XLogicalModel) models.elementAt(i);

         if(model.getDimensions().hasMoreElements() || model.getMeasures().hasMoreElements()) {
            list.add(model);
         }
      }

      return Collections.enumeration(list);
   }

   @Override
   public XCube getCube(String name) {
      for(Enumeration e = getCubes(); e.hasMoreElements();) {
         XCube cube = (XCube) e.nextElement();

         if(Tool.equals(name, cube.getName())) {
            return cube;
         }
      }

      return null;
   }

   @Override
   public void setCubes(ArrayList cubes) {
      this.cubes = cubes == null ? new ArrayList() : cubes;
   }

   @Override
   public String getOlapProcessorClass() {
      return processor;
   }

   @Override
   public void setOlapProcessorClass(String processor) {
      this.processor = processor;
   }

   /**
    * Clear the cached cube results of the data source: the files the SQL
    * OLAP processor keeps under cubeCache in the data space, each named by
    * the data source, 40 hex digits of a hash of its query and ".cube.cache".
    */
   public void clearCache() {
      DataSpace space = DataSpace.getDataSpace();
      String prefix = datasource.replace(' ', '_').replace('/', '_').replace('\\', '_');
      String[] files = space.list("cubeCache");

      for(int i = 0; files != null && i < files.length; i++) {
         if(files[i].startsWith(prefix) && files[i].endsWith(".cube.cache") &&
            files[i].length() == prefix.length() + 40 + ".cube.cache".length())
         {
            space.delete("cubeCache", files[i]);
         }
      }
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<dataModel datasource=\"" + Tool.escape(datasource) + "\"");

      if(processor != null) {
         writer.print(" processor=\"" + Tool.escape(processor) + "\"");
      }

      writer.println(">");

      for(int i = 0; i < partitions.size(); i++) {
         ((XPartition) partitions.elementAt(i)).writeXML(writer);
      }

      for(int i = 0; i < models.size(); i++) {
         ((XLogicalModel) models.elementAt(i)).writeXML(writer);
      }

      for(int i = 0; i < vpms.size(); i++) {
         ((VirtualPrivateModel) vpms.elementAt(i)).writeXML(writer);
      }

      for(int i = 0; i < cubes.size(); i++) {
         XCube cube = (XCube) cubes.get(i);
         writer.println("<cube class=\"" + cube.getClass().getName() + "\">");
         cube.writeXML(writer);
         writer.println("</cube>");
      }

      writer.println("</dataModel>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      datasource = Tool.getAttribute(elem, "datasource");
      processor = Tool.getAttribute(elem, "processor");
      partitions.removeAllElements();
      models.removeAllElements();
      cubes = new ArrayList();
      NodeList list = Tool.getChildNodesByTagName(elem, "partition");

      for(int i = 0; i < list.getLength(); i++) {
         XPartition part = new XPartition();
         part.parseXML((Element) list.item(i));
         partitions.addElement(part);
      }

      list = Tool.getChildNodesByTagName(elem, "logicalModel");

      for(int i = 0; i < list.getLength(); i++) {
         XLogicalModel model = new XLogicalModel();
         model.parseXML((Element) list.item(i));
         model.setDataModel(this);
         models.addElement(model);
      }

      vpms.removeAllElements();
      list = Tool.getChildNodesByTagName(elem, "vpm");

      for(int i = 0; i < list.getLength(); i++) {
         VirtualPrivateModel vpm = new VirtualPrivateModel();
         vpm.parseXML((Element) list.item(i));
         vpms.addElement(vpm);
      }

      list = Tool.getChildNodesByTagName(elem, "cube");

      for(int i = 0; i < list.getLength(); i++) {
         Element cnode = (Element) list.item(i);
         XCube cube = (XCube) Class.forName(Tool.getAttribute(cnode, "class"))
            .getConstructor().newInstance();
         cube.parseXML(Tool.findChildElement(cnode));
         cubes.add(cube);
      }
   }

   @Override
   public Object clone() {
      try {
         XDataModel model = (XDataModel) super.clone();
         model.partitions = new Vector();

         for(int i = 0; i < partitions.size(); i++) {
            model.partitions.addElement(((XPartition) partitions.elementAt(i)).clone());
         }

         model.models = new Vector();

         for(int i = 0; i < models.size(); i++) {
            model.models.addElement(((XLogicalModel) models.elementAt(i)).clone());
         }

         model.vpms = new Vector();

         for(int i = 0; i < vpms.size(); i++) {
            model.vpms.addElement(((VirtualPrivateModel) vpms.elementAt(i)).clone());
         }

         model.cubes = new ArrayList();

         for(int i = 0; i < cubes.size(); i++) {
            model.cubes.add(((XCube) cubes.get(i)).clone());
         }

         return model;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the data source name.
    */
   @Override
   public String toString() {
      return datasource;
   }

   private String datasource;
   private String processor;
   private Vector partitions = new Vector();
   private Vector vpms = new Vector();
   private Vector models = new Vector();
   private ArrayList cubes = new ArrayList();
}
