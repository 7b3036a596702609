package fendato.report.internal;

/**
 * Where the value of a painted item comes from in its table: the row, the
 * group level and the type of the row.
 */
public interface BindingInfo {
   /**
    * Get the row of the table.
    */
   public int getRow();

   /**
    * Get the group level of the row, -1 if not grouped.
    */
   public int getLevel();

   /**
    * Get the type of the row: "Header", "Detail", "Footer" ...
    */
   public String getType();
}
