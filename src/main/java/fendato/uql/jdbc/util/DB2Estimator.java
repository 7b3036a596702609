/*
 * Estimates a query's cost on DB2 by running an EXPLAIN PLAN tagged with a generated query number,
 * then summing total_cost from the explain_statement rows carrying that number. Variable
 * placeholders are replaced first so the statement can be explained. Auto-commit is switched off
 * for the call so the finally block can roll back the explain rows. Any failure is logged at debug
 * level and yields UNKNOWN_COST.
 */
package fendato.uql.jdbc.util;

import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.util.Tool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

/**
 * JDBC cost estimator for db2 database.
 */
public class DB2Estimator extends JDBCEstimator {
   @Override
   public double estimateCost(String sql, VariableTable vars, Connection con) {
      double result = UNKNOWN_COST;
      Statement stmt = null;
      ResultSet rs = null;
      boolean changeAutoCommit = false;
      sql = replaceVariables(sql, vars);
      // Hashing the SQL together with the current time gives a query number that separates this
      // call's explain rows from those of other estimates.
      int qnum = Math.abs((sql + System.currentTimeMillis()).hashCode());

      String explainSQL = "explain plan set queryno = " + qnum + " for " + sql;
      String costSQL = "select sum(total_cost) from explain_statement where queryno=" + qnum;

      try {
         try {
            // Only an auto-commit this method switched off is rolled back and restored, so a
            // caller's open transaction is left alone.
            if(con.getAutoCommit()) {
               con.setAutoCommit(false);
               changeAutoCommit = true;
            }
         }
         catch(Exception e2) {
            // ignore auto-commit failures and estimate anyway
            changeAutoCommit = false;
         }

         stmt = con.createStatement();
         stmt.execute(explainSQL);
         rs = stmt.executeQuery(costSQL);

         // If no explain rows match, SUM returns NULL and getDouble reads it as 0.
         if(rs.next()) {
            result = rs.getDouble(1);
         }
      }
      catch(Exception ex) {
         result = UNKNOWN_COST;
         ReportLog.print(ex, ReportLog.DEBUG);
      }
      finally {
         // discard the explain rows and restore the original auto-commit
         if(changeAutoCommit) {
            try {
               con.rollback();
               con.setAutoCommit(true);
            }
            catch(Exception e2) {
               ReportLog.print(e2, ReportLog.DEBUG);
            }
         }

         try {
            if(rs != null) {
               rs.close();
            }

            if(stmt != null) {
               stmt.close();
            }
         }
         catch(Exception e) {
         }
      }

      return result;
   }

   @Override
   public String getType() {
      return "db2";
   }

   @Override
   public float getDefaultRatio() {
      return DB2_DEFAULT_RATIO;
   }

   /**
    * Replace all variables in the sql string with special character.
    */
   private String replaceVariables(String sql, VariableTable vars) {
      // Each key's "$(key)" placeholder becomes "?", so "where id = $(x)" turns into "where id =
      // ?".
      for(Enumeration e = vars.keys(); e.hasMoreElements();) {
         Object key = e.nextElement();
         sql = Tool.replaceAll(sql, "$(" + key + ")", REPLACEMENT);
      }

      return sql;
   }

   final private String REPLACEMENT = "?";
}
