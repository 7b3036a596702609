package fendato.uql.jdbc.util;

import fendato.uql.jdbc.JDBCDataSource;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Cloudscape engine SQL types information.
 */
public final class CloudscapeSQLTypes extends SQLTypes {
   /**
    * Validity is probed by running the trivial statement "values(1)". Any exception, such as one
    * from a closed connection, reports the connection as invalid.
    */
   @Override
   public boolean isConnectionValid(Connection conn) {
      try {
         final Statement cmd = conn.createStatement();

         try {
            cmd.execute("values(1)");
         }
         finally {
            cmd.close();
         }

         return true;
      } 
      catch(final Exception e) {
         return false;
      }
   }

   /**
    * Fill the table name with schema into the specified string buffer.
    * Subclasses should override this method to fill the table name with
    * schema information.
    * @param schemaName the specified table schema.
    * @param tableName the specified table name.
    * @param ds the specified data source.
    * @param sb the specified string buffer.
    * @return <tt>true</tt> if including quote in the table name, no including
    * otherwise.
    */
   @Override
   protected boolean getTableNameWithSchema(String schemaName, 
      String tableName, JDBCDataSource ds, StringBuffer sb) {
      boolean quoted = false;

      // A null or empty schema writes the bare table name. Returns true only when a schema prefix
      // was written, e.g. "app" and "t" give "app.t".
      if(schemaName != null && schemaName.length() > 0) {
         sb.append(schemaName);
         sb.append('.');
         sb.append(tableName);
         quoted = true;
      }
      else {
         sb.append(tableName);
      }

      return quoted;
   }
}
