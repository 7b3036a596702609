/*
 * Estimates what a JDBC query will cost by asking the database for its own cost figure and
 * dividing that figure by a per-database ratio. estimate caches the raw cost per database type and
 * SQL text in a static cache shared by every instance. On a cache miss it runs the subclass's
 * estimateCost on a daemon thread, with placeholder values for the query's variables. If that
 * thread outlives MAX_WAIT_TIME it is stopped and its connection is closed. update then uses pairs
 * of estimated and actual costs to move the ratio.
 */
package fendato.uql.jdbc.util;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.XRepository;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.uql.jdbc.JDBCHandler;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.jdbc.ProcedureSQL;
import fendato.uql.jdbc.SQLDefinition;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XTypeNode;
import fendato.uql.schema.XVariable;
import fendato.uql.util.QueryEstimator;
import fendato.util.DataCache;
import fendato.util.GroupedThread;

import java.security.Principal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Enumeration;

/**
 * JDBCEstimator estimate the query cost for a JDBC query.
 */
public abstract class JDBCEstimator extends QueryEstimator {
	/**
	 * These defaults are returned by the subclasses' getDefaultRatio and apply when no
	 * "<type>.estimate.ratio" property gives a positive value.
	 */
	public static float ORACLE_DEFAULT_RATIO = 1.0F;
	public static float DB2_DEFAULT_RATIO = 40.0F;
	public static float SQL_SERVER_DEFAULT_RATIO = 0.04F;
	public static float SYBASE_DEFAULT_RATIO = 200F;

	/**
	 * getEstimateRatio calls the abstract getType and getDefaultRatio here, so subclass overrides
	 * run from inside this constructor.
	 */
	public JDBCEstimator() {
		ratio = getEstimateRatio();
	}

	/**
	 * Estimate cost.
	 * @param sql, the sql string.
	 * @param var, the variable table.
	 * @param contex, the connection to use.
	 * @return the cost.
	 */
	public abstract double estimateCost(String sql, VariableTable var,
									Connection contex);

	public abstract float getDefaultRatio();
	/**
	 * Used as the prefix of the property name that overrides the default ratio.
	 */
	public abstract String getType();
	
	@Override
	public long estimate(XQuery xquery, Principal user, VariableTable vars) {
		// Other query kinds can't be estimated here.
		if(!(xquery instanceof JDBCQuery)) {
			return UNKNOWN_COST;
		}

		final JDBCQuery query = (JDBCQuery) xquery;
		final VariableTable table = vars;
		final Principal user2 = user;

		// Credentials from the variable table are set on this clone rather than on the query's own
		// data source object.
		final JDBCDataSource dataSource =
			(JDBCDataSource) query.getDataSource().clone();
		// Queries with the same SQL on the same database type share one cached cost, whichever
		// estimator instance computed it.
		final String key = dataSource.getDatabaseType() + "." +
			query.getSQLAsString();
		Object obj = cache.get(key);
		// Both the worker thread and the caller read and clear this slot under its lock, so only
		// the side that takes the connection releases it.
		final Connection[] connHolder = new Connection[] { null };

		try {
			// Values stored under "_Db_User_<name>" and "_Db_Password_<name>" replace the login
			// only when both are present.
			String user3 = (String) vars.get("_Db_User_" + dataSource.getName());
			String password = (String) vars.get("_Db_Password_" +
				dataSource.getName());

			if(user3 != null && password != null) {
				dataSource.setUser(user3);
				dataSource.setPassword(password);
			}
		}
		catch(Exception exc) {
			ReportLog.print(exc, ReportLog.DEBUG);
		}

		if(obj == null) {
			// estimate on a separate thread and give up after MAX_WAIT_TIME
			Runnable task = new Runnable() {
				public void run() {
					try {
						SQLDefinition def = query.getSQLDefinition();
						// stored procedures are not estimated
						if(def instanceof ProcedureSQL) {
							// Nothing is cached in this case, so estimate returns UNKNOWN_COST and
							// any later call tries again.
							return;
						}

						Connection contex = getConnection(dataSource, user2, table);
						synchronized(connHolder) {
							connHolder[0] = contex;
						}
						VariableTable vars = new VariableTable();
						Enumeration e = query.getVariableNames();

						while(e.hasMoreElements()) {
							String vname = (String) e.nextElement();
							XVariable v = query.getVariable(vname);

							if(v instanceof UserVariable) {
								UserVariable var = (UserVariable) v;
								XTypeNode type = var.getTypeNode();

								// User variables get a typed placeholder so the SQL can be
								// explained without real parameter values.
								vars.put(var.getName(), getDefaultValue(type.getType()));
							}
							else {
								vars.put(v.getName(), "");
							}
						}

						// The raw database cost is cached, and the ratio is applied only when
						// estimate reads it back.
						double cost = estimateCost(def.toString(), vars, contex);
						cache.put(key, new Double(cost));
					}
					catch(Exception exc) {
						ReportLog.print(exc, ReportLog.DEBUG);
					}
					finally {
						Connection c;

						synchronized(connHolder) {
							c = connHolder[0];
							connHolder[0] = null;
						}

						if(c != null) {
							releaseConnection(dataSource, c);
						}
					}
				}
			};
			Thread thread = new GroupedThread(task);
			thread.setDaemon(true);
			thread.start();

			try {
				// Waits at most 10 seconds, and an interrupt just ends the wait early.
				thread.join(MAX_WAIT_TIME);
			}
			catch(Exception ex) {
				// do nothing
			}

			if(thread.isAlive()) {
				// Caching UNKNOWN_COST keeps later calls for the same key from starting another
				// slow estimate.
				cache.put(key, new Double(UNKNOWN_COST));
				thread.stop();
				Connection c;

				synchronized(connHolder) {
					c = connHolder[0];
					connHolder[0] = null;
				}

				// close the connection the stopped task may still hold
				if(c != null) {
					try {
						ReportLog.print("Close broken connection in JDBCEstimator: " +
							c, ReportLog.INFO);
						c.close();
					}
					catch(Exception ex) {
						ReportLog.print(ex, ReportLog.ERROR);
					}

					releaseConnection(dataSource, c);
				}
			}
		}

		Double ret = (Double) cache.get(key);

		// For example, a cached cost of 400 with ratio 40 returns 10.
		return ret == null ? UNKNOWN_COST : (long) (ret.doubleValue() / ratio);
	}

	@Override
	public boolean update(long est, long actual) {
		// Small costs are ignored. Multiplying est by ratio gives back the raw figure that
		// estimate divided by it.
		if(est > 100 && actual > 100) {
			est *= ratio;
			totalEstimate += est;
			totalExecution += actual;
			// The new ratio moves toward the running total estimate divided by the total
			// execution, but by at most 20% per call. From ratio 1 with totals of 500 and 250, the
			// result is min(1.2, 2) = 1.2.
			ratio = totalEstimate / totalExecution > ratio ?
				Math.min(ratio * 1.2, totalEstimate / totalExecution) :
				Math.max(ratio * 0.8, totalEstimate / totalExecution);
			return true;
		}

		return false;
	}

	private Connection getConnection(JDBCDataSource ds,
			Principal user, VariableTable vars) throws Exception {
		XRepository reg = XFactory.getRepository();
		JDBCHandler handler = (JDBCHandler) reg.getHandler(
			reg.bind(System.getProperty("user.name")), ds, vars);
		return handler.getConnection(ds, user);
	}

	private void releaseConnection(JDBCDataSource ds, Connection c) {
		JDBCHandler.releaseConnection(ds, c);
	}

	/**
	 * Get the default value for the specified type.
	 */
	private Object getDefaultValue(String type) {
		// The three time types all use this same moment.
		long now = System.currentTimeMillis();

		if(type.equals("boolean")) {
			return Boolean.TRUE;
		}
		else if(type.equals("float")) {
			return new Float(0.0f);
		}
		else if(type.equals("double")) {
			return new Double((double) 0.0f);
		}
		else if(type.equals("integer")) {
			return new Integer(0);
		}
		else if(type.equals("long")) {
			return new Long(0L);
		}
		else if(type.equals("timeInstant")) {
			return new Timestamp(now);
		}
		else if(type.equals("date")) {
			return new Date(now);
		}
		else if(type.equals("time")) {
			return new Time(now);
		}
		else {
			// Types not listed above fall back to the string "0".
			return "0";
		}
	}

	private float getEstimateRatio() {
		float df = getDefaultRatio();

		try {
			String value = ReportEnv.getProperty(getType() +
				".estimate.ratio", df + "");
			// A property value of zero or below falls back to the default. An unparsable value
			// reaches the catch and also falls back.
			return Float.parseFloat(value) > 0 ? Float.parseFloat(value) : df;
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.WARNING);
			return df;
		}
	}

	private static DataCache cache = new DataCache();
	private transient double ratio;
	private transient double totalEstimate = 0;
	private transient double totalExecution = 0;
    private static final long MAX_WAIT_TIME = 10000;
}
