package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.report.internal.Cacheable;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * This class contains TableLayout operation information.
 *
 */
public class TableLayoutOperationInfo implements Serializable, Cacheable, XMLSerializable {
   /**
    * Fields keep their defaults (null operation, zeros, null value) until parseXML fills them.
    */
   public TableLayoutOperationInfo() {
   }

   /**
    * row, col, width and height must parse as integers or parseInt throws. cellBinding is
    * optional; when it is absent, type and value keep their current values.
    */
   public void parseXML(Element root) throws Exception {
      Element node = Tool.getChildNodeByTagName(root, "tableLayoutOperationInfo");
      Element operation = Tool.getChildNodeByTagName(node, "operation");
      op = Tool.getAttribute(operation, "name");
      Element params = Tool.getChildNodeByTagName(node, "parameters");
      row = Integer.parseInt(Tool.getAttribute(params, "row"));
      col = Integer.parseInt(Tool.getAttribute(params, "col"));
      width = Integer.parseInt(Tool.getAttribute(params, "width"));
      height = Integer.parseInt(Tool.getAttribute(params, "height"));

      Element cellbinding = Tool.getChildNodeByTagName(params, "cellBinding");

      if(cellbinding != null) {
         type = Integer.parseInt(Tool.getAttribute(cellbinding, "type"));
         Element binding = Tool.getChildNodeByTagName(cellbinding, "value");

         if(binding != null) {
            value = Tool.getValue(binding);
         }
      }
   }

   /**
    * Write table layout operation information to <tt>PrintWriter</tt>.
    *
    * @param writer the specified print writer.
    */
   public void writeXML(PrintWriter writer) {
      // The operation element is written only when op is non-null. cellBinding is written only
      // when value is non-null, so a type without a value is not saved.
      writer.println("<tableLayoutOperationInfo>");

      if(op != null) {
         writer.print("<operation name=\"");
         writer.println(op + "\"></operation>");
      }

      writer.print("<parameters");
      writer.print(" row=\"" + row + "\"");
      writer.print(" col=\"" + col + "\"");
      writer.print(" width=\"" + width + "\"");
      writer.print(" height=\"" + height + "\"");
      writer.println("></parameters>");

      if(value != null) {
         writer.println("<cellBinding type=\"" + type + "\">");

         if(value != null) {
            writer.println("<value><![CDATA[" + value + "]]></value>");
         }

         writer.println("</cellBinding>");
      }

      writer.println("</tableLayoutOperationInfo>");
   }

   /**
    * Clone this object.
    *
    * @return the cloned object of this object.
    */
   public Object clone() {
      try {
         // A shallow copy is enough: every field is an int or a String.
         TableLayoutOperationInfo info = (TableLayoutOperationInfo) super.clone();

         return info;
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return this;
      }
   }

   /**
    * Get the layout operation.
    *
    * @return the layout operation.
    */
   public String getOperation() {
      return op;
   }

   /**
    * Get the layout operation row.
    *
    * @return the layout operation row.
    */
   public int getRow() {
      return row;
   }

   /**
    * Get the layout operation col.
    *
    * @return the layout operation col.
    */
   public int getCol() {
      return col;
   }

   /**
    * Get the layout operation width.
    *
    * @return the layout operation width.
    */
   public int getWidth() {
      return width;
   }

   /**
    * Get the layout operation height.
    *
    * @return the layout operation height.
    */
   public int getHeight() {
      return height;
   }

   /**
    * Get the binding type.
    */
   public int getCellBindingType() {
      return type;
   }

   /**
    * Get the binding value.
    */
   public String getCellBindingValue() {
      return value;
   }

   private String op = null;
   private int row = 0;
   private int col = 0;
   private int width = 0;
   private int height = 0;
   private int type = 0;
   private String value = null;
}
