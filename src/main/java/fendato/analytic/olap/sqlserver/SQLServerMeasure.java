package fendato.analytic.olap.sqlserver;

import fendato.uql.XCubeMember;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * The measure of an OLAP cube.
 */
public class SQLServerMeasure implements XCubeMember {
   /**
    * Create an empty measure.
    */
   public SQLServerMeasure() {
   }

   /**
    * Create a measure with the given name.
    */
   public SQLServerMeasure(String name) {
      this();
      this.name= name;
   }

   /**
    * Get measure name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set measure name.
    */
   public void setName(String name) {
      this.name= name;
   }

   /**
    * Get measure unique name.
    */
   public String getUniqueName() {
      return uniqueName;
   }

   /**
    * Set measure unique name.
    */
   public void setUniqueName(String uniqueName) {
      this.uniqueName= uniqueName;
   }

   /**
    * Get measure data reference.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Set measure data reference.
    */
   public void setDataRef(DataRef ref) {
      this.ref= ref;
   }

   /**
    * Get measure type name.
    */
   public String getType() {
      return type;
   }

   /**
    * Set measure type name.
    */
   public void setType(String newType) {
      this.type = newType;
   }

   /**
    * Get the folder name which the measure belong to.
    */
   public String getFolder() {
      // May be null. writeXML then leaves out the folder attribute.
      return folder;
   }

   /**
    * Set the folder name which the measure belong to.
    */
   public void setFolder(String folder) {
      this.folder = folder;
   }

   /**
    * Write the measure object into the print writer.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<Measure name=\"");
      writer.print(Tool.escape(getName()));
      writer.print("\" uniqueName=\"");
      writer.print(Tool.escape(uniqueName));
      writer.print("\" type=\"");
      writer.print(type);

      // Folder is the only optional attribute. Name, unique name and type are always written.
      if(folder != null) {
         writer.print("\" folder=\"");
         writer.print(Tool.escape(folder));
      }

      writer.println("\">");
      writer.println("</Measure>");
   }

   /**
    * Initiate this measure when reading from xml file.
    */
   public void parseXML(Element tag) throws DOMException {
      String attr= null;

      // Each field changes only when its attribute is present, so parsing into an existing measure
      // keeps its earlier values for any attribute that is absent.
      if((attr = Tool.getAttribute(tag,"name")) != null) {
         setName(attr);
      }

      if((attr = Tool.getAttribute(tag,"uniqueName")) != null) {
         setUniqueName(attr);
      }

      if((attr = Tool.getAttribute(tag,"type")) != null) {
         setType(attr);
      }

      if((attr = Tool.getAttribute(tag,"folder")) != null) {
         setFolder(attr);
      }
   }

   @Override
   public Object clone() {
      SQLServerMeasure measure= new SQLServerMeasure();
      measure.setName(name);
      measure.setUniqueName(uniqueName);
      measure.setFolder(folder);

      // The data reference is copied through its own clone. Like the level's reference, it is not
      // part of the XML, so it is lost on a write and read.
      if(ref != null) {
         measure.setDataRef((DataRef) ref.clone());
      }

      measure.setType(type);

      return measure;
   }

   private String name= null;
   private String uniqueName= null;
   private DataRef ref= null;
   private String type= null;
   private String folder= null;
}
