/*
 * Keeps the generic DBDataSpace behavior for SQL Server, replacing only the rename statement with
 * one that joins strings with + and cuts paths using SUBSTRING and LEN.
 */
package fendato.util.dataspace;

public class SQLServerDataSpace extends DBDataSpace {
   public SQLServerDataSpace() {
      super();
      SQL_RENAME_UPD_FOLDER = "UPDATE dataspace_table SET path = ? + " +
                           "SUBSTRING(path, ?, LEN(path)), " +
                           "folder = ? + " +
                           "SUBSTRING(folder, ?, LEN(folder)) " +
                           "WHERE folder = ? OR folder LIKE ? ESCAPE '\\' ";
   }

   @Override
   public String getType() {
      return "SQLServer";
   }
}
