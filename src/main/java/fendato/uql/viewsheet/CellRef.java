package fendato.uql.viewsheet;

import fendato.uql.asset.AssetObject;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * CellRef names a cell of a table by its row and the name of its column.
 */
public class CellRef implements AssetObject {
   /**
    * Create a cell reference, to be read from XML.
    */
   public CellRef() {
      super();
   }

   /**
    * Create a cell reference.
    * @param col the name of the column.
    * @param row the row.
    */
   public CellRef(String col, int row) {
      this.col = col;
      this.row = row;
   }

   /**
    * Get the name of the column.
    */
   public String getCol() {
      return col;
   }

   /**
    * Set the name of the column.
    */
   public void setCol(String col) {
      this.col = col;
   }

   /**
    * Get the row.
    */
   public int getRow() {
      return row;
   }

   /**
    * Set the row.
    */
   public void setRow(int row) {
      this.row = row;
   }

   /**
    * Write the reference.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<cellRef row=\"" + row + "\"><![CDATA[" + col + "]]></cellRef>");
   }

   /**
    * Read the reference written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      row = Integer.parseInt(Tool.getAttribute(elem, "row"));
      col = Tool.getValue(elem);
   }

   /**
    * Two references are equal when they name the same cell.
    */
   public boolean equals(Object obj) {
      return obj instanceof CellRef && row == ((CellRef) obj).row &&
         Tool.equals(col, ((CellRef) obj).col);
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return row * 31 + (col == null ? 0 : col.hashCode());
   }

   /**
    * Clone the reference.
    */
   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "CellRef[" + col + ", " + row + "]";
   }

   private String col;
   private int row;
}
