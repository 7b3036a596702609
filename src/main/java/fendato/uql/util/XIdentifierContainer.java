/*
 * Holds per-column string identifiers for an XTable, resizing the array to the table's column
 * count when one is set. Out-of-range reads return null, and clones get their own array but share
 * the table.
 */
package fendato.uql.util;

import fendato.report.ReportLog;
import fendato.uql.XTable;

import java.io.Serializable;

public class XIdentifierContainer implements Serializable, Cloneable {
   public XIdentifierContainer(XTable t) {
      table = t;
   }

   public String getColumnIdentifier(int col) {
      return identifiers != null && identifiers.length > col && col >= 0 ?
         identifiers[col] : null;
   }

   /**
    * Set column identifier.
    */
   public void setColumnIdentifier(int col, String identifier) {
      // Columns outside the table are ignored, so setting column 5 on a 3-column table does
      // nothing.
      if(col < 0 || col >= table.getColCount()) {
         return;
      }

      // Three stored identifiers and a 5-column table keep the first three and leave columns 3 and
      // 4 null.
      if(identifiers == null || identifiers.length != table.getColCount()) {
         String[] temp = new String[table.getColCount()];

         if(identifiers != null) {
            System.arraycopy(identifiers, 0, temp, 0,
                             Math.min(identifiers.length, temp.length));
         }

         identifiers = temp;
      }

      identifiers[col] = identifier;
   }

   public XTable getTable() {
      return table;
   }

   public void setTable(XTable tbl) {
      this.table = tbl;
   }

   @Override
   public Object clone() {
      try {
         XIdentifierContainer copy = (XIdentifierContainer) super.clone();

         if(identifiers != null) {
            copy.identifiers = identifiers.clone();
         }

         return copy;
      }
      catch(Exception ex) {
         // Callers must handle a null copy.
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   private XTable table;
   private String[] identifiers;
}
