package fendato.uql.util;

import fendato.uql.jdbc.JDBCDataSource;
import fendato.util.Tool;
import java.awt.Image;

/**
 * The classes and icons the query layer chooses by data source type.
 */
public class Config {
   /**
    * Get the icon of a query.
    */
   public static Image getQueryIcon() {
      return Tool.getImage(Config.class, "/fendato/uql/builder/images/query.gif");
   }

   /**
    * Get the class name of the OLAP processor of a database type, one of the
    * JDBCDataSource.JDBC_ types.
    */
   public static String getOlapProcessor(int dbtype) {
      switch(dbtype) {
      case JDBCDataSource.JDBC_ORACLE:
         return "fendato.analytic.olap.oracle.OracleOlapConnector";
      case JDBCDataSource.JDBC_DB2:
         return "fendato.analytic.olap.db2.DB2CubeViewConnector";
      case JDBCDataSource.JDBC_SQLSERVER:
         return "fendato.analytic.olap.sqlserver.SQLServerOlapConnector";
      default:
         return "fendato.analytic.olap.sql.SQLOlapProcessor";
      }
   }

   /**
    * Get the class name of the handler that builds queries on the data
    * model of a data source type, or null if the type has none.
    */
   public static String getModelHandlerClass(String type) {
      return "jdbc".equals(type) ? "fendato.uql.jdbc.JDBCModelHandler" : null;
   }
}
