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
    * Function: the year of a date.
    */
   public static final String YEAR_FUNCTION = "year";
   /**
    * Function: the quarter of a date, 1 to 4.
    */
   public static final String QUARTER_FUNCTION = "quarter";
   /**
    * Function: the month of a date, 1 to 12.
    */
   public static final String MONTH_FUNCTION = "month";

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
    * Get the helper of the data source of a statement.
    */
   public static SQLHelper getSQLHelper(UniformSQL sql) {
      SQLHelper helper = getSQLHelper(sql == null ? null : sql.getDataSource());
      helper.sql = sql;
      return helper;
   }

   /**
    * Generate the SQL text of the statement the helper was got for.
    */
   public String generateSentence() {
      return sql == null ? null : sql.getSQLString();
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
    * Get the SQL of a date function, YEAR_FUNCTION, QUARTER_FUNCTION or
    * MONTH_FUNCTION, on an argument.
    */
   public String getFunction(String func, String arg) {
      if("oracle".equals(product)) {
         String fmt = func.equals(YEAR_FUNCTION) ? "YYYY" :
            func.equals(QUARTER_FUNCTION) ? "Q" : "MM";
         return "to_number(to_char(" + arg + ", '" + fmt + "'))";
      }
      else if("sql server".equals(product) || "sybase".equals(product)) {
         return "datepart(" + func + ", " + arg + ")";
      }
      else if(func.equals(QUARTER_FUNCTION) && ("derby".equals(product) ||
         "informix".equals(product)))
      {
         return "((month(" + arg + ") + 2) / 3)";
      }

      return func + "(" + arg + ")";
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
         ReportLog.print(ex, ReportLog.ERROR);
         return sql;
      }
   }

   private String product;
   private UniformSQL sql;
}
