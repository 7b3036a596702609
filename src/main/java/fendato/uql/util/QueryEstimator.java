package fendato.uql.util;

import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.jdbc.SQLHelper;
import fendato.util.Tool;

import java.security.Principal;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * QueryEstimator is used to estimate the cost of running a particular query.
 */
public abstract class QueryEstimator implements Cloneable {
	/**
	 * Value used to indicate unknown cost.
	 */
	public static int UNKNOWN_COST = -1;

	/**
	 * Get the appropriate estimator for a query.
	 * @param xquery the query for which to estimate the cost.
	 * @return the query estimator.
	 */
	public static synchronized QueryEstimator getEstimator(XQuery xquery) {
		// The map is built on the first call, and again whenever it is empty. Returns null when no
		// estimator is registered for the type.
		if(map == null || map.size() == 0) {
			init();
		}

		return (QueryEstimator) map.get(getType(xquery));
	}

	/**
	 * Get the type for the query.
	 */
	private static String getType(XQuery xquery) {
		// The lookup key is the query type. For JDBC queries, a "." and the database product name
		// are appended when the product name is known.
		String type = xquery.getType();

		if(xquery instanceof JDBCQuery) {
			String tname0 = SQLHelper.getProductName(xquery.getDataSource());

			if(tname0 != null) {
				type += "." + tname0;
			}
		}

		return type;
	}

	/**
	 * Estimate the query cost. This is the main method of the estimator.
	 * @param xquery the query to run.
	 * @param user the user who will run the query.
	 * @param variables variables that might be used in the query.
	 * @return the estimated cost in ms.
	 */
	public abstract long estimate(XQuery xquery, Principal user, VariableTable variables);
	/**
	 * Update the information about the cost of a query in the estimator
	 * so subsequent estimates will be more accurate.
	 * @param estimated the estimated cost.
	 * @param time the time it took to run the query.
	 * @return <tt>true</tt> if cost is accepted and updated,
	 * <tt>false</tt> otherwise.
	 */
	public abstract boolean update(long estimated, long time);

	/**
	 * Create a copy of the estimator.
	 * @return a copy of the estimator.
	 */
	public Object clone() {
		// This is a shallow copy; null is returned if copying fails.
		try {
			return super.clone();
		}
		catch(Exception e) {
			ReportLog.print(e, ReportLog.ERROR);
		}

		return null;
	}

	/**
	 * Initialize the query estimators.
	 */
	private static void init() {
		map = new Hashtable();
		// Starts as an empty string so the error message is well formed even when parsing fails
		// before the first class is read.
		String classn = "";

		try {
			Document descriptions =
				Tool.parseXML(XNode.class.getResourceAsStream("/fendato/uql/estimator.xml"));
			Element el0 = (Element) descriptions.getElementsByTagName("registry").item(0);
			NodeList list0 = descriptions.getElementsByTagName("estimator");

			for(int i = 0; i < list0.getLength(); i++) {
				Element el = (Element) list0.item(i);
				String type = Tool.getAttribute(el, "type");
				String name0 = Tool.getAttribute(el, "name");
				classn = Tool.getAttribute(el, "class");
				QueryEstimator estimator = (QueryEstimator)
					Class.forName(classn).newInstance();
				// Keys are the type and name attributes joined by a dot. They must match the keys
				// that getType builds.
				map.put(type + "." + name0, estimator);
			}
		}
		catch(Exception e) {
			// On failure, the entries loaded so far stay in the map; a non-empty map is not
			// reloaded by getEstimator.
			ReportLog.print(e.toString(), ReportLog.ERROR);

			throw new RuntimeException("QueryEstimator Error: " + classn + 
				" is not properly installed!");
		}
	}

	static Hashtable map = null;
}
