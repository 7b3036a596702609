package fendato.uql.viewsheet;

import fendato.uql.asset.AssetObject;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * ScalarBindingInfo binds an assembly that shows one value (a text, a
 * gauge) to a column of the data.
 */
public class ScalarBindingInfo implements AssetObject {
   /**
    * Create a binding, to be read from XML.
    */
   public ScalarBindingInfo() {
      super();
   }

   /**
    * Get the column the value comes from.
    */
   public DataRef getColumn() {
      return column;
   }

   /**
    * Set the column the value comes from.
    */
   public void setColumn(DataRef column) {
      this.column = column;
   }

   /**
    * Get the name of the worksheet table the value comes from, or null.
    */
   public String getTableName() {
      return table;
   }

   /**
    * Set the name of the worksheet table the value comes from.
    */
   public void setTableName(String table) {
      this.table = table;
   }

   /**
    * Write the binding.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<scalarBindingInfo" +
         (table == null ? "" : " table=\"" + Tool.escape(table) + "\"") + ">");

      if(column != null) {
         column.writeXML(writer);
      }

      writer.println("</scalarBindingInfo>");
   }

   /**
    * Read the binding written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      table = Tool.getAttribute(elem, "table");
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");
      column = node == null ? null : AbstractDataRef.createDataRef(node);
   }

   /**
    * Clone the binding with a copy of its column.
    */
   @Override
   public Object clone() {
      try {
         ScalarBindingInfo info = (ScalarBindingInfo) super.clone();
         info.column = column == null ? null : (DataRef) column.clone();
         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private String table;
   private DataRef column;
}
