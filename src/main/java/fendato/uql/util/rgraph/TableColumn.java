/*
 * Pairs a table node with a column name as a value object. Two instances are equal when both their
 * table and their column name are equal, and hashCode combines the same two values.
 */
package fendato.uql.util.rgraph;

/**
 * TableColumn class wraps the table and it's column name.
 */
public class TableColumn {
   public TableColumn(TableNode table, String col) {
      this.table = table;
      this.col = col;
   }

   public TableNode getTable() {
      return table;
   }

   public String getColumn() {
      return col;
   }

   public boolean equals(Object obj) {
      if(obj instanceof TableColumn) {
         TableColumn rhs = (TableColumn) obj;

         // A null table or column name throws here instead of comparing as unequal.
         return table.equals(rhs.table) && col.equals(rhs.col);
      }

      return false;
   }

   public int hashCode() {
      return table.hashCode() * 31 + col.hashCode();
   }

   private TableNode table;
   private String col;
}
