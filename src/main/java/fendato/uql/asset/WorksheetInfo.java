package fendato.uql.asset;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * WorksheetInfo holds the settings of a worksheet: the most rows its tables
 * read while the worksheet is designed (0 for no limit).
 */
public class WorksheetInfo implements AssetObject {
   /**
    * Get the most rows a table reads at design time, 0 for no limit.
    */
   public int getDesignMaxRows() {
      return designMaxRows;
   }

   /**
    * Set the most rows a table reads at design time, 0 for no limit.
    */
   public void setDesignMaxRows(int rows) {
      this.designMaxRows = rows;
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<worksheetInfo designMaxRows=\"" + designMaxRows + "\"/>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "designMaxRows");
      designMaxRows = val == null ? 0 : Integer.parseInt(val);
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof WorksheetInfo &&
         designMaxRows == ((WorksheetInfo) obj).designMaxRows;
   }

   @Override
   public int hashCode() {
      return designMaxRows;
   }

   private int designMaxRows;
}
