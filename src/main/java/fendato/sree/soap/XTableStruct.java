package fendato.sree.soap;

import java.io.Serializable;

/**
 * A table as a SOAP client sees it: its rows of objects, sizes, header and trailer counts
 * and column identifiers.
 */
public class XTableStruct implements Serializable {
   /**
    * Get the number of rows.
    */
   public int getRowCount() {
      return rowCount;
   }

   /**
    * Set the number of rows.
    */
   public void setRowCount(int rowCount) {
      this.rowCount = rowCount;
   }

   /**
    * Get the number of columns.
    */
   public int getColCount() {
      return colCount;
   }

   /**
    * Set the number of columns.
    */
   public void setColCount(int colCount) {
      this.colCount = colCount;
   }

   /**
    * Get the number of header rows.
    */
   public int getHeaderRowCount() {
      return headerRowCount;
   }

   /**
    * Set the number of header rows.
    */
   public void setHeaderRowCount(int headerRowCount) {
      this.headerRowCount = headerRowCount;
   }

   /**
    * Get the number of header columns.
    */
   public int getHeaderColCount() {
      return headerColCount;
   }

   /**
    * Set the number of header columns.
    */
   public void setHeaderColCount(int headerColCount) {
      this.headerColCount = headerColCount;
   }

   /**
    * Get the number of trailer rows.
    */
   public int getTrailerRowCount() {
      return trailerRowCount;
   }

   /**
    * Set the number of trailer rows.
    */
   public void setTrailerRowCount(int trailerRowCount) {
      this.trailerRowCount = trailerRowCount;
   }

   /**
    * Get the number of trailer columns.
    */
   public int getTrailerColCount() {
      return trailerColCount;
   }

   /**
    * Set the number of trailer columns.
    */
   public void setTrailerColCount(int trailerColCount) {
      this.trailerColCount = trailerColCount;
   }

   /**
    * Get the column identifiers.
    */
   public String[] getColIdentifiers() {
      return colIdentifiers;
   }

   /**
    * Set the column identifiers.
    */
   public void setColIdentifiers(String[] colIdentifiers) {
      this.colIdentifiers = colIdentifiers;
   }

   /**
    * Get the rows.
    */
   public XTableRowStruct[] getObjectRows() {
      return objectRows;
   }

   /**
    * Set the rows.
    */
   public void setObjectRows(XTableRowStruct[] objectRows) {
      this.objectRows = objectRows;
   }

   private int rowCount;
   private int colCount;
   private int headerRowCount;
   private int headerColCount;
   private int trailerRowCount;
   private int trailerColCount;
   private String[] colIdentifiers;
   private XTableRowStruct[] objectRows;
}
