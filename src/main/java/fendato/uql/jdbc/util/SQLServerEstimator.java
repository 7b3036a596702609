/*
 * Estimates a query's cost on SQL Server by turning on SHOWPLAN_ALL, running the query so the
 * server returns plan rows, and summing their TotalSubtreeCost. Variable placeholders are first
 * replaced with NULL.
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
 * Cost estimator for Microsoft SQL Server.
 *
 */
public class SQLServerEstimator extends JDBCEstimator {
   /**
    * @return the type of this estimator.
    */
   @Override
   public String getType() {
      return "sqlserver";
   }

   /**
    * Sum TotalSubtreeCost from the statement execution plan.
    */
   @Override
   public double estimateCost(String query, VariableTable vars, Connection cc) {
      Statement statement = null;
      ResultSet rs = null;
      String selectStmt = "SET SHOWPLAN_ALL ON";
      String resetStmt = "SET SHOWPLAN_ALL OFF";

      // Each $(name) for a key in vars becomes NULL so the text parses without bound values, e.g.
      // "a = $(x)" becomes "a = NULL".
      query = replaceVariables(query, vars);

      try {
         double cost = 0;
	 statement = cc.createStatement();
	 statement.execute(selectStmt);

	 rs = statement.executeQuery(query);

	 // Every plan row's cost is added, not only the root row's.
	 while(rs.next()) {
	    cost += rs.getDouble("TotalSubtreeCost");
	 }

	 return cost;
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.DEBUG);
	 // Any failure, including a missing TotalSubtreeCost column, yields UNKNOWN_COST.
	 return JDBCEstimator.UNKNOWN_COST;
      }
      finally {
	 try {
	    if (rs != null) {
	       rs.close();
	    }

	    if (statement != null) {
	       try {
	          // Showplan is switched off before closing. The inner finally still closes the
	          // statement if this reset throws.
	          statement.execute(resetStmt);
	       }
	       finally {
	          statement.close();
	       }
	    }
	 }
	 catch(Exception exb) {
	 }
      }
   }

   /**
    * Each database type should have default ratio.
    */
   @Override
   public float getDefaultRatio() {
      return JDBCEstimator.SQL_SERVER_DEFAULT_RATIO;
   }

   private String replaceVariables(String query, VariableTable vars)
   {
      Enumeration keys = vars.keys();

      while(keys.hasMoreElements()) {
	 Object key = keys.nextElement();

	 query = Tool.replaceAll(query, "$(" + key + ")", REPLACEMENT);
      }

      return query;
   }

   private final String REPLACEMENT = "NULL";
}
