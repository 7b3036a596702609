package fendato.uql.viewsheet;

import fendato.uql.XCubeMember;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * VSMeasure is a measure of a viewsheet cube: a column of the table the
 * cube is made of.
 */
public class VSMeasure implements XCubeMember {
   /**
    * Create a measure, to be read from XML.
    */
   public VSMeasure() {
      super();
   }

   /**
    * Get the name of the measure, the name of its column.
    */
   @Override
   public String getName() {
      return ref == null ? null : ref.getName();
   }

   /**
    * Get the data type of the measure.
    */
   @Override
   public String getType() {
      return ref == null ? null : ref.getDataType();
   }

   /**
    * Get the data type of the column of the measure.
    */
   public String getDataType() {
      return getType();
   }

   /**
    * A viewsheet measure is in no folder.
    */
   @Override
   public String getFolder() {
      return null;
   }

   /**
    * Get the column of the measure.
    */
   @Override
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Set the column of the measure.
    */
   public void setDataRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Get the column of the measure as a worksheet column, or null.
    */
   public ColumnRef getColumnRef() {
      return ref == null || ref instanceof ColumnRef ? (ColumnRef) ref : new ColumnRef(ref);
   }

   /**
    * Write the measure.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<VSMeasure>");

      if(ref != null) {
         ref.writeXML(writer);
      }

      writer.println("</VSMeasure>");
   }

   /**
    * Read the measure written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");
      ref = node == null ? null : AbstractDataRef.createDataRef(node);
   }

   /**
    * Clone the measure with a copy of its column.
    */
   @Override
   public Object clone() {
      try {
         VSMeasure measure = (VSMeasure) super.clone();
         measure.ref = ref == null ? null : (DataRef) ref.clone();
         return measure;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private DataRef ref;
}
