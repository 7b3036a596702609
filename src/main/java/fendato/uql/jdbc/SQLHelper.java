package fendato.uql.jdbc;

import fendato.report.ReportLog;
import fendato.uql.XDataSource;

/**
 * SQLHelper writes the SQL of a database product. The helper of a data
 * source is chosen by its product name.
 */
public class SQLHelper {
   /**
    * Operation: full outer join.
    */
   public static final int FULL_OUTERJOIN = 1;

   /**
    * Get the helper of a data source.
    */
   public static SQLHelper getSQLHelper(XDataSource ds) {
      String product = getProductName(ds);
      SQLHelper helper = "ingres".equals(product) ? new IngresHelper() : new SQLHelper();
      helper.product = product;
      return helper;
   }

   /**
    * Get the product name of a JDBC data source, such as "oracle",
    * "sql server" or "derby", or null for other sources.
    */
   public static String getProductName(XDataSource ds) {
      return ds instanceof JDBCDataSource ?
         ((JDBCDataSource) ds).getDatabaseTypeString() : null;
   }

   /**
    * Get the helper type, the product name it writes SQL for.
    */
   public String getSQLHelperType() {
      return product == null ? "" : product;
   }

   /**
    * Check if the product supports an operation.
    */
   public boolean supportsOperation(int op) {
      if(op == FULL_OUTERJOIN) {
         return !"mysql".equals(product) && !"derby".equals(product) &&
            !"sybase".equals(product);
      }

      return true;
   }

   /**
    * Get a table expression selecting at most a number of rows of a table,
    * or null if the product has none.
    */
   protected String getTableWithLimit(String tname, int limit) {
      return "(select * from " + tname + " fetch first " + limit + " rows only)";
   }

   /**
    * Add a row limit to a statement. The limit is set on the JDBC statement
    * in any case, so the default keeps the SQL.
    */
   protected String generateMaxRowsClause(String sql, int maxrow) {
      return sql;
   }

   /**
    * Get the statement to run with a row limit.
    */
   public String getSQLWithMaxRows(String sql, int maxrow) {
      if(maxrow <= 0) {
         return sql;
      }

      try {
         return generateMaxRowsClause(sql, maxrow);
      }
      catch(Exception ex) {
         ReportLog.print(ex, 4);
         return sql;
      }
   }

   private String product;
}
