package fendato.uql.viewsheet;

import fendato.uql.asset.AssetObject;
import fendato.uql.schema.XSchema;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ListData is the list of choices entered for a list input assembly (a
 * combo box, radio buttons): the values, their labels and the data type of
 * the values.
 */
public class ListData implements AssetObject {
   /**
    * Create an empty list of strings.
    */
   public ListData() {
      super();
   }

   /**
    * Get the values.
    */
   public Object[] getValues() {
      return values;
   }

   /**
    * Set the values.
    */
   public void setValues(Object[] values) {
      this.values = values == null ? new Object[0] : values;
   }

   /**
    * Get the labels shown for the values; a missing label shows the value.
    */
   public String[] getLabels() {
      return labels;
   }

   /**
    * Set the labels shown for the values.
    */
   public void setLabels(String[] labels) {
      this.labels = labels == null ? new String[0] : labels;
   }

   /**
    * Get the data type of the values, an XSchema type.
    */
   public String getDataType() {
      return dtype;
   }

   /**
    * Set the data type of the values.
    */
   public void setDataType(String dtype) {
      this.dtype = dtype;
   }

   /**
    * Write the list.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<ListData dataType=\"" + dtype + "\">");

      for(int i = 0; i < values.length; i++) {
         writer.print("<value><![CDATA[" + Tool.getDataString(values[i], dtype) + "]]></value>");
      }

      for(int i = 0; i < labels.length; i++) {
         writer.print("<label><![CDATA[" + (labels[i] == null ? "" : labels[i]) +
                      "]]></label>");
      }

      writer.println("</ListData>");
   }

   /**
    * Read the list written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "dataType");
      dtype = val == null ? XSchema.STRING : val;
      NodeList list = Tool.getChildNodesByTagName(elem, "value");
      values = new Object[list.getLength()];

      for(int i = 0; i < values.length; i++) {
         values[i] = Tool.getData(dtype, Tool.getValue(list.item(i)));
      }

      list = Tool.getChildNodesByTagName(elem, "label");
      labels = new String[list.getLength()];

      for(int i = 0; i < labels.length; i++) {
         labels[i] = Tool.getValue(list.item(i));
      }
   }

   /**
    * Clone the list with copies of its arrays.
    */
   @Override
   public Object clone() {
      try {
         ListData data = (ListData) super.clone();
         data.values = values.clone();
         data.labels = labels.clone();
         return data;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Two lists are equal when they hold the same values, labels and type.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof ListData)) {
         return false;
      }

      ListData data = (ListData) obj;
      return Tool.equals(dtype, data.dtype) && Arrays.equals(values, data.values) &&
         Arrays.equals(labels, data.labels);
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return Arrays.hashCode(values);
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "ListData[" + dtype + "," + Arrays.asList(values) + "]";
   }

   private Object[] values = new Object[0];
   private String[] labels = new String[0];
   private String dtype = XSchema.STRING;
}
