package fendato.report.composition.optimize;

import fendato.uql.asset.TableAssembly;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the sub materialized view information.
 */
public class MVInfo {
   /**
    * Create sub mv info instance.
    */
   public MVInfo(MaterializedView mv, String table) {
      this.mv = mv;
      this.assembly = table;
      this.ratio = 1;
      this.sub = false;
      this.columns = new ArrayList();
   }

   /**
    * Get materialized view.
    * @return materialized view.
    */
   public MaterializedView getMV() {
      return this.mv;
   }

   /**
    * Get table assembly name.
    * @return table assembly name.
    */
   public String getAssembly() {
      return this.assembly;
   }

   /**
    * Check if the MV is sub MV.
    * @return sub MV or not.
    */
   public boolean isSubMV() {
      return this.sub;
   }

   /**
    * Set if the MV is sub MV.
    * @param sub if MV is sub MV.
    */
   public void setSubMV(boolean sub) {
      this.sub = sub;
   }

   /**
    * Get the row ratio for sub mv generated from super mv.
    * @return row ratio.
    */
   public float getSpaceRatio() {
      return this.ratio;
   }

   /**
    * Set the row ratio for sub mv generated from super mv.
    * @param ratio row ratio.
    */
   public void setSpaceRatio(float ratio) {
      this.ratio = ratio;
   }

   /**
    * Check if the table is top assembly.
    */
   public boolean isTop() {
      return top;
   }

   /**
    * Set if the table is top assembly.
    */
   public void setTop(boolean top) {
      this.top = top;
   }

   /**
    * Get the table assembly.
    */
   public TableAssembly getTable() {
      return table;
   }

   /**
    * Set the table assembly.
    */
   public void setTable(TableAssembly table) {
      this.table = table;
   }

   /**
    * Get the physical MV columns.
    */
   public List getColumns() {
      return columns;
   }

   /**
    * Set the physical MV columns.
    * @param columns the physical MV columns.
    */
   public void setColumns(List columns) {
      this.columns = columns;
   }

   /**
    * Check if equal to out object.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof MVInfo)) {
         return false;
      }

      MVInfo info = (MVInfo) obj;

      return mv.equals(info.mv) && assembly.equals(info.assembly);
   }

   /**
    * Get row count of the sub materalized view.
    */
   public int getRowCount() {
      return mv.getRowCount();
   }

   /**
    * Get the hashcode.
    */
   public int hashCode() {
      return mv.hashCode() ^ assembly.hashCode();
   }

   /**
    * Get the string representation.
    */
   public String toString() {
      return "MVInfo[table=" + assembly + ",sub=" + sub + ",top=" + top +
         ",ratio=" + ratio + ",mv=" + mv + "]";
   }

   private MaterializedView mv;
   private String assembly;
   // if the mv has super mv.
   private boolean sub;
   // if the table is top assembly.
   private boolean top;
   // persist row ratio. default is 1.
   private float ratio;
   // transient table.
   private transient TableAssembly table;
   // the physical mv columns.
   private List columns;
}
