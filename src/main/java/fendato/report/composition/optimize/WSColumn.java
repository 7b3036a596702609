package fendato.report.composition.optimize;

import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.Serializable;

/**
 * WSColumn is a column of a worksheet table assembly that a selection
 * assembly of the viewsheet selects on: the table name and the column.
 * The range info, if any, tells that the column is a date range.
 */
public class WSColumn implements Serializable {
   /**
    * Create a worksheet column.
    * @param tname the name of the table assembly.
    * @param ref the column.
    */
   public WSColumn(String tname, DataRef ref) {
      this.tname = tname;
      this.ref = ref;
   }

   /**
    * Get the name of the table assembly.
    */
   public String getTableName() {
      return tname;
   }

   /**
    * Get the column.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Get the range info, null if the column is not a range.
    */
   public RangeInfo getRangeInfo() {
      return rinfo;
   }

   /**
    * Set the range info.
    */
   public void setRangeInfo(RangeInfo rinfo) {
      this.rinfo = rinfo;
   }

   /**
    * Two columns are equal if of the same table and column; the range info
    * takes no part.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof WSColumn)) {
         return false;
      }

      WSColumn col = (WSColumn) obj;
      return Tool.equals(tname, col.tname) && Tool.equals(ref, col.ref);
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return (tname == null ? 0 : tname.hashCode()) + (ref == null ? 0 : ref.hashCode());
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return tname + "." + ref;
   }

   private String tname;
   private DataRef ref;
   private RangeInfo rinfo;
}
