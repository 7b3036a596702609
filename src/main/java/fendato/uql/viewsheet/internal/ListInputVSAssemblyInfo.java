package fendato.uql.viewsheet.internal;

import fendato.uql.schema.XSchema;
import fendato.uql.viewsheet.ListData;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ListInputVSAssemblyInfo is the info of an input assembly that offers a
 * list of choices (a combo box, radio buttons). The choices are entered as
 * list data; the values in use are set at runtime, from the list data or
 * from the data the assembly is bound to.
 */
public abstract class ListInputVSAssemblyInfo extends VSAssemblyInfo {
   /**
    * Get the choices entered for the assembly, or null.
    */
   public ListData getListData() {
      return listData;
   }

   /**
    * Set the choices entered for the assembly. The values and labels in use
    * become those of the list data.
    */
   public void setListData(ListData listData) {
      this.listData = listData;

      if(listData != null) {
         dtype = listData.getDataType();
         setLabels(listData.getLabels());
         setValues(listData.getValues());
      }
   }

   /**
    * Get the values in use.
    */
   public Object[] getValues() {
      return values;
   }

   /**
    * Set the values in use.
    */
   public void setValues(Object[] values) {
      this.values = values == null ? new Object[0] : values;
   }

   /**
    * Get the labels of the values in use.
    */
   public String[] getLabels() {
      return labels;
   }

   /**
    * Set the labels of the values in use.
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
    * Write the data type.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" dataType=\"" + dtype + "\"");
   }

   /**
    * Read the data type.
    */
   @Override
   protected void parseAttributes(Element elem) {
      super.parseAttributes(elem);
      String val = Tool.getAttribute(elem, "dataType");
      dtype = val == null ? XSchema.STRING : val;
   }

   /**
    * Write the list data and the values in use.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(listData != null) {
         writer.println("<listData>");
         listData.writeXML(writer);
         writer.println("</listData>");
      }

      writer.println("<values>");

      for(int i = 0; i < values.length; i++) {
         writer.print("<value><![CDATA[" + Tool.getDataString(values[i], dtype) +
                      "]]></value>");
      }

      for(int i = 0; i < labels.length; i++) {
         writer.print("<label><![CDATA[" + (labels[i] == null ? "" : labels[i]) +
                      "]]></label>");
      }

      writer.println("</values>");
   }

   /**
    * Read the list data and the values written by writeContents.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "listData");
      listData = null;

      if(node != null) {
         listData = new ListData();
         listData.parseXML(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(elem, "values");

      if(node != null) {
         NodeList list = Tool.getChildNodesByTagName(node, "value");
         values = new Object[list.getLength()];

         for(int i = 0; i < values.length; i++) {
            values[i] = Tool.getData(dtype, Tool.getValue(list.item(i)));
         }

         list = Tool.getChildNodesByTagName(node, "label");
         labels = new String[list.getLength()];

         for(int i = 0; i < labels.length; i++) {
            labels[i] = Tool.getValue(list.item(i));
         }
      }
   }

   /**
    * Copy the list data and the data type of another list input info.
    */
   @Override
   protected boolean copyInputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyInputDataInfo(info);
      ListInputVSAssemblyInfo linfo = (ListInputVSAssemblyInfo) info;

      if(!Tool.equals(listData, linfo.listData) || !Tool.equals(dtype, linfo.dtype)) {
         dtype = linfo.dtype;
         setListData(linfo.listData);
         changed = true;
      }

      return changed;
   }

   /**
    * Clone the info.
    */
   @Override
   public Object clone(boolean shallow) {
      ListInputVSAssemblyInfo info = (ListInputVSAssemblyInfo) super.clone(shallow);

      if(!shallow && info != null) {
         info.listData = listData == null ? null : (ListData) listData.clone();
         info.values = values.clone();
         info.labels = labels.clone();
      }

      return info;
   }

   private ListData listData;
   private Object[] values = new Object[0];
   private String[] labels = new String[0];
   private String dtype = XSchema.STRING;
}
