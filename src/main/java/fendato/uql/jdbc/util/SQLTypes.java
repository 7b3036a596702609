package fendato.uql.jdbc.util;

import fendato.uql.jdbc.JDBCDataSource;
import fendato.uql.table.XBooleanColumn;
import fendato.uql.table.XDoubleColumn;
import fendato.uql.table.XFloatColumn;
import fendato.uql.table.XLongColumn;
import fendato.uql.table.XTableColumnCreator;
import fendato.uql.table.XTimeColumn;
import fendato.uql.table.XTimestampColumn;
import java.sql.Connection;
import java.sql.Types;

/**
 * SQLTypes holds what differs between database products in reading tables:
 * the check of a pooled connection, the qualified table name, and the column
 * storage of each SQL type. The types of a data source are chosen by its
 * product.
 */
public class SQLTypes {
   /**
    * Get the types of the product of a data source.
    */
   public static SQLTypes getSQLTypes(JDBCDataSource ds) {
      switch(ds == null ? -1 : ds.getDatabaseType()) {
      case JDBCDataSource.JDBC_DERBY:
         return new CloudscapeSQLTypes();
      case JDBCDataSource.JDBC_DB2:
         return new DB2SQLTypes();
      case JDBCDataSource.JDBC_INFORMIX:
         return new InformixSQLTypes();
      case JDBCDataSource.JDBC_INGRES:
         return new IngresSQLTypes();
      case JDBCDataSource.JDBC_SYBASE:
         return new SybaseSQLTypes();
      default:
         return new SQLTypes();
      }
   }

   /**
    * Remove the quotes around a string value, 'abc' or "abc".
    */
   public String stripQuotes(Object val) {
      String str = val == null ? "" : val.toString();

      if(str.length() >= 2 && (str.startsWith("'") && str.endsWith("'") ||
         str.startsWith("\"") && str.endsWith("\"")))
      {
         return str.substring(1, str.length() - 1);
      }

      return str;
   }

   /**
    * Check that a pooled connection still works.
    */
   public boolean isConnectionValid(Connection conn) {
      try {
         return !conn.isClosed();
      }
      catch(Exception ex) {
         return false;
      }
   }

   /**
    * Get the name of a table qualified by its schema.
    */
   public String getTableName(String schema, String table, JDBCDataSource ds) {
      StringBuffer buf = new StringBuffer();
      getTableNameWithSchema(schema, table, ds, buf);
      return buf.toString();
   }

   /**
    * Write the name of a table qualified by its schema. Returns true if the
    * schema was written.
    */
   protected boolean getTableNameWithSchema(String schema, String table,
      JDBCDataSource ds, StringBuffer buf)
   {
      if(schema != null && schema.length() > 0) {
         buf.append(schema).append('.').append(table);
         return true;
      }

      buf.append(table);
      return false;
   }

   /**
    * Get the creator of the column storage of an SQL type, or null if the
    * values are kept as objects.
    */
   public XTableColumnCreator getXTableColumnCreator(int type, String typeName) {
      switch(type) {
      case Types.BIT:
      case Types.BOOLEAN:
         return XBooleanColumn.getCreator();
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
         return XLongColumn.getCreator();
      case Types.REAL:
         return XFloatColumn.getCreator();
      case Types.FLOAT:
      case Types.DOUBLE:
         return XDoubleColumn.getCreator();
      case Types.TIME:
         return XTimeColumn.getCreator();
      case Types.TIMESTAMP:
         return XTimestampColumn.getCreator();
      default:
         // other values are kept as objects
         return null;
      }
   }
}
