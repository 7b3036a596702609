package fendato.uql.jdbc.util;

import fendato.uql.jdbc.JDBCDataSource;

/**
 * SybaseSQLTypes class provides information about SQL data types supported
 * in Sybase. It is used for generating a SQL statement.
 */
public final class SybaseSQLTypes extends SQLTypes {
   /**
    * Get a table name with current vendor's schema support.
    * @return true if the schema was prepended to the table name,
    * false otherwise.
    */
   @Override
   protected boolean getTableNameWithSchema(String schema, String tablename, 
      JDBCDataSource ds, StringBuffer buf) 
   {
      boolean result = false;
    
      // A null or empty schema gives the bare table name and returns false.
      if(schema != null && schema.length() > 0) {
         // omit the schema if it is dbo and the datasource user is dbo
         if(ds != null && schema.equals("dbo") &&
            schema.equalsIgnoreCase(ds.getUser()))
         {
            buf.append(tablename);
         }
         else {
            buf.append(schema);
            buf.append('.');
            buf.append(tablename);
            result = true;
         }
      }
      else {
         buf.append(tablename);
      }

      return result;
   }
}
