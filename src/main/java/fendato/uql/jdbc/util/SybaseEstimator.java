package fendato.uql.jdbc.util;

import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.util.Tool;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

/**
 * SybaseEstimator, used to estimate the cost of a query for Sybase.
 *
 */
public class SybaseEstimator extends JDBCEstimator {
   /**
    * Get the estimator type.
    */
   @Override
   public String getType() {
      // This type name identifies this estimator.
      return "sybase";
   }

   /**
    * Get the real row number prediction ratio.
    */
   @Override
   public float getDefaultRatio() {
      return SYBASE_DEFAULT_RATIO;
   }

   /**
    * Sybase doesn't accept variable, pass some value to estimate.
    */
   private String replaceVariables(String sql, VariableTable vars) {
      for(Enumeration e = vars.keys(); e.hasMoreElements();) {
         Object param = e.nextElement();
         // Each "$(name)" placeholder becomes a literal NULL. Placeholders whose names are not in
         // the table stay in the text.
         sql = Tool.replaceAll(sql, "$(" + param + ")", REPLACEMENT);
      }

      return sql;
   }

   /**
    * Estimate the cost of running a specified SQL query.
    * @param sql SQL query.
    * @param vars variable table.
    * @return the result of SQL query cost.
    */
   @Override
   public double estimateCost(String sql, VariableTable vars, Connection conn) {
      Statement stmt = null;
      SQLException warning;
      String firstText = "";
      double cost = UNKNOWN_COST;

      try {
         // try to determine the query cost using dbcc
         String dbcc = "dbcc traceon(3604, 310, 302)";
         stmt = conn.createStatement();
         // statement with trace flags returns a set of warnings
         stmt.execute(dbcc);
         // turn NOEXEC on so we only get the query plan
         stmt.execute("SET NOEXEC ON");
         // The query is only compiled, not run, because NOEXEC is on. The plan cost comes back as
         // warnings on the statement.
         stmt.execute(replaceVariables(sql, vars));

         warning = stmt.getWarnings();

         while(warning != null) {
            String text = warning.getMessage();
            String finalPlan = "FINAL PLAN (total cost = ";

            // If several messages carry the plan line, the last one wins.
            if(text.indexOf(finalPlan) >= 0) {
               // This drops the prefix length from the start and three characters from the end. So
               // the message is taken to begin with the prefix.
               cost = Double.valueOf(
                  text.substring(finalPlan.length(), text.length() - 3)).doubleValue();
            }

            warning = warning.getNextException();
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.DEBUG);
         // Any failure, including a cost that does not parse as a number, yields UNKNOWN_COST.
         return UNKNOWN_COST;
      }
      finally {
         try {
            // Close is skipped once the connection is closed, and errors from closing are ignored.
            if(stmt != null && !conn.isClosed()) {
               try {
                  // turn NOEXEC off again so later statements on the connection run
                  stmt.execute("SET NOEXEC OFF");
               }
               finally {
                  stmt.close();
               }
            }
         }
         catch(Exception ex2) {
         }
      }

      return cost;
   }

   private final String REPLACEMENT = "NULL";
}
