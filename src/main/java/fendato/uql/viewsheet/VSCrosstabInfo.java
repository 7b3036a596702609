package fendato.uql.viewsheet;

import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.ContentObject;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * VSCrosstabInfo is the binding of a crosstab: the dimensions of its row
 * headers and column headers and the aggregates of its cells.
 */
public class VSCrosstabInfo implements Cloneable, Serializable, ContentObject {
   /**
    * Get the dimensions of the row headers in use.
    */
   public DataRef[] getRuntimeRowHeaders() {
      return rows;
   }

   /**
    * Set the dimensions of the row headers.
    */
   public void setRowHeaders(DataRef[] rows) {
      this.rows = rows;
   }

   /**
    * Get the dimensions of the column headers in use.
    */
   public DataRef[] getRuntimeColHeaders() {
      return cols;
   }

   /**
    * Set the dimensions of the column headers.
    */
   public void setColHeaders(DataRef[] cols) {
      this.cols = cols;
   }

   /**
    * Get the aggregates of the cells in use.
    */
   public DataRef[] getRuntimeAggregates() {
      return aggregates;
   }

   /**
    * Set the aggregates of the cells.
    */
   public void setAggregates(DataRef[] aggregates) {
      this.aggregates = aggregates;
   }

   /**
    * Write the binding as a VSCrosstabInfo element.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<VSCrosstabInfo>");
      writeRefs(writer, "rowHeaders", rows);
      writeRefs(writer, "colHeaders", cols);
      writeRefs(writer, "aggregates", aggregates);
      writer.println("</VSCrosstabInfo>");
   }

   private static void writeRefs(PrintWriter writer, String tag, DataRef[] refs) {
      writer.println("<" + tag + ">");

      for(int i = 0; i < refs.length; i++) {
         refs[i].writeXML(writer);
      }

      writer.println("</" + tag + ">");
   }

   /**
    * Read the binding from a VSCrosstabInfo element.
    */
   public void parseXML(Element elem) throws Exception {
      rows = parseRefs(elem, "rowHeaders");
      cols = parseRefs(elem, "colHeaders");
      aggregates = parseRefs(elem, "aggregates");
   }

   private static DataRef[] parseRefs(Element elem, String tag) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, tag);

      if(node == null) {
         return new DataRef[0];
      }

      NodeList list = Tool.getChildNodesByTagName(node, "dataRef");
      DataRef[] refs = new DataRef[list.getLength()];

      for(int i = 0; i < refs.length; i++) {
         refs[i] = AbstractDataRef.createDataRef((Element) list.item(i));
      }

      return refs;
   }

   /**
    * Check if another binding has the same headers and aggregates: refs of
    * the same class and name, with the same content.
    */
   @Override
   public boolean equalsContent(Object obj) {
      if(!(obj instanceof VSCrosstabInfo)) {
         return false;
      }

      VSCrosstabInfo info = (VSCrosstabInfo) obj;
      return equalsContent(rows, info.rows) && equalsContent(cols, info.cols) &&
         equalsContent(aggregates, info.aggregates);
   }

   private static boolean equalsContent(DataRef[] refs, DataRef[] refs2) {
      boolean eq = Tool.equals(refs, refs2);

      for(int i = 0; eq && i < refs.length; i++) {
         eq = Tool.equalsContent(refs[i], refs2[i]);
      }

      return eq;
   }

   /**
    * Clone the binding with copies of its arrays.
    */
   @Override
   public Object clone() {
      try {
         VSCrosstabInfo info = (VSCrosstabInfo) super.clone();
         info.rows = rows.clone();
         info.cols = cols.clone();
         info.aggregates = aggregates.clone();
         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private DataRef[] rows = new DataRef[0];
   private DataRef[] cols = new DataRef[0];
   private DataRef[] aggregates = new DataRef[0];
}
