package fendato.uql.util;

import fendato.util.Tool;
import java.awt.Image;
import java.util.Hashtable;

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
    * JDBCDataSource.JDBC_ types: the connector registered for the type, else
    * the processor of cubes over a relational data model.
    */
   public static String getOlapProcessor(int dbtype) {
      String cls = (String) processors.get(Integer.valueOf(dbtype));
      return cls != null ? cls : "fendato.analytic.olap.sql.SQLOlapProcessor";
   }

   /**
    * Register the OLAP connector of a database type.
    */
   public static void registerOlapProcessor(int dbtype, String cls) {
      processors.put(Integer.valueOf(dbtype), cls);
   }

   /**
    * Get the class name of the handler that builds queries on the data
    * model of a data source type, or null if the type has none.
    */
   public static String getModelHandlerClass(String type) {
      return "jdbc".equals(type) ? "fendato.uql.jdbc.JDBCModelHandler" : null;
   }

   private static final Hashtable processors = new Hashtable();
}
