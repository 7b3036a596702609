/*
 * Wraps a table row as an Object array, kept by reference rather than copied.
 */
package fendato.sree.soap;

import java.io.Serializable;

public class XTableRowStruct implements Serializable {
   public XTableRowStruct() {
   }

   public XTableRowStruct(Object row[]) {
      this.row = row;
   }

   public Object[] getRow() {
      return row;
   }

   public void setRow(Object[] row) {
      this.row = row;
   }

   /**
    * Throws NullPointerException when no row is set, and ArrayIndexOutOfBoundsException outside 0
    * to length-1.
    */
   public Object getRow(int i) {
      return row[i];
   }

   public void setRow(int i, Object obj) {
      row[i] = obj;
   }

   private Object[] row;
}

// end of XTableRowStruct.java
