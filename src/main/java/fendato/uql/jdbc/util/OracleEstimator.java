/*
 * Gets an Oracle cost by running EXPLAIN PLAN into plan_table under a statement id taken from the
 * current millisecond time, then summing the cost column for that id. Autocommit is switched off
 * first, so the rollback can discard the plan rows and autocommit is restored afterwards. Each
 * "$(name)" in the SQL is replaced with "?" before the statement is explained.
 */
package fendato.uql.jdbc.util;

import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.util.Tool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

public class OracleEstimator extends JDBCEstimator {
	@Override
	public double estimateCost(String sql, VariableTable var,
			Connection context) {
		Statement stmt = null;
		boolean restoreCommit = false;

		try {
			double cost = UNKNOWN_COST;

			try {
				// If auto-commit can't be read or changed, the rollback is skipped.
				if(context.getAutoCommit()) {
					context.setAutoCommit(false);
					restoreCommit = true;
				}
			}
			catch(Exception ex) {
				restoreCommit = false;
			}

			long ctime = System.currentTimeMillis();
			String analyze = "explain plan set statement_id='" + ctime +
				"' into plan_table for " + replaceVariables(sql, var);
			stmt = context.createStatement();
			stmt.execute(analyze);
			// Summing over every plan row for this id gives the total cost of the plan.
			ResultSet rs = stmt.executeQuery("select sum(cost) from plan_table " +
					"where statement_id='" + ctime + "'");

			try {
				if(rs.next()) {
					cost = rs.getDouble(1);
				}
			}
			finally {
				try {
					rs.close();
				}
				catch(Exception ex) {
					// do nothing
				}
			}

			try {
				if(restoreCommit) {
					// Rolling back removes the inserted plan rows.
					context.rollback();
					context.setAutoCommit(true);
				}
			}
			catch(Exception ex) {
				ReportLog.print(ex, ReportLog.DEBUG);
			}

			return cost;
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.DEBUG);

			try {
				if(restoreCommit) {
					context.rollback();
					context.setAutoCommit(true);
				}
			}
			catch(Exception ex2) {
				// ignore
			}

			// Any failure while explaining or reading the plan gives UNKNOWN_COST.
			return UNKNOWN_COST;
		}
		finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
			}
			catch(Exception ex) {
				// ignore
			}
		}
	}

	public void update(double est, float ratio, long actual) {
	}

	@Override
	public String getType() {
		return "oracle";
	}
	
	@Override
	public float getDefaultRatio() {
		return ORACLE_DEFAULT_RATIO;
	}

	/**
	 * Replace variable name with question marks.
	 */
	private String replaceVariables(String sql, VariableTable vars) {
		// Only names present in the table are replaced, so a placeholder with no entry stays in
		// the SQL as written.
		for(Enumeration e = vars.keys(); e.hasMoreElements(); ) {
			Object vname = e.nextElement();
			sql = Tool.replaceAll(sql, "$(" + vname + ")", REPLACEMENT);
		}

		return sql;
	}

	private final String REPLACEMENT = "?";
}
