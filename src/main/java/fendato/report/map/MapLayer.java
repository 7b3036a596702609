package fendato.report.map;

import fendato.report.ReportLog;
import fendato.util.DPoint;
import fendato.util.DRectangle;
import fendato.util.DataCache;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.codec.language.DoubleMetaphone;

/**
 * <tt>MapLayer</tt> represents a map layer.
 * <p>
 * Generic map attributes:
 * <pre>
 * 	1. FEATURE_NAME, the human readable name of the map feature.
 * 	2. FEATURE_CODE, the unique identifier of the map feature.
 * </pre>
 */
public class MapLayer implements Serializable
{
	/**
	 * Continent codes.
	 */
	public static final String CONTINENT_ATTR = "CONTINENT_CODE";
	/**
	 * Country codes.
	 */
	public static final String NATION_ATTR = "NATION_CODE";
	/**
	 * State codes.
	 */
	public static final String STATE_ATTR = "STATE_CODE";
	/**
	 * County codes.
	 */
	public static final String COUNTY_ATTR = "COUNTY_CODE";
	/**
	 * Zip3 codes.
	 */
	public static final String ZIP3_ATTR = "ZIP3_CODE";

	/**
	 * Sorted feature name sql.
	 */
	private static final String NAME_SQL =
		"select FEATURE_NAME from FEATURE where LAYER_ID = ? "
		+ "order by FEATURE_NAME asc";

	/**
	 * Select feature sql.
	 */
	private static final String SELECT_CLAUSE =
		"select FEATURE_ID, FEATURE_NAME, FEATURE_CODE, CONTINENT_CODE, "
		+ "NATION_CODE, STATE_CODE, COUNTY_CODE, ZIP3_CODE, BOUNDS_X, "
		+ "BOUNDS_Y, BOUNDS_WIDTH, BOUNDS_HEIGHT, ANCHOR_X, ANCHOR_Y, "
		+ "LABEL_X, LABEL_Y, DISPLAY_WEIGHT from FEATURE";

	/**
	 * Get feature by its code sql.
	 */
	private static final String FEATURE_CODE_SQL =
		"select FEATURE_ID, FEATURE_NAME, FEATURE_CODE, CONTINENT_CODE, "
		+ "NATION_CODE, STATE_CODE, COUNTY_CODE, ZIP3_CODE, BOUNDS_X, "
		+ "BOUNDS_Y, BOUNDS_WIDTH, BOUNDS_HEIGHT, ANCHOR_X, ANCHOR_Y, "
		+ "LABEL_X, LABEL_Y, DISPLAY_WEIGHT from FEATURE where LAYER_ID = ? "
		+ "and FEATURE_CODE = ?";

	/**
	 * All features sql.
	 */
	private static final String ALL_FEATURES_SQL =
		"select FEATURE_ID, FEATURE_NAME, FEATURE_CODE, CONTINENT_CODE, "
		+ "NATION_CODE, STATE_CODE, COUNTY_CODE, ZIP3_CODE, BOUNDS_X, "
		+ "BOUNDS_Y, BOUNDS_WIDTH, BOUNDS_HEIGHT, ANCHOR_X, ANCHOR_Y, "
		+ "LABEL_X, LABEL_Y, DISPLAY_WEIGHT from FEATURE where LAYER_ID = ?";

	/**
	 * Bounded features sql.
	 */
	private static final String BOUNDED_FEATURES_SQL =
		"select FEATURE_ID, FEATURE_NAME, FEATURE_CODE, CONTINENT_CODE, "
		+ "NATION_CODE, STATE_CODE, COUNTY_CODE, ZIP3_CODE, BOUNDS_X, "
		+ "BOUNDS_Y, BOUNDS_WIDTH, BOUNDS_HEIGHT, ANCHOR_X, ANCHOR_Y, "
		+ "LABEL_X, LABEL_Y, DISPLAY_WEIGHT from FEATURE where LAYER_ID = ? "
		+ "and not (BOUNDS_X + BOUNDS_WIDTH < ? or BOUNDS_X > ? "
		+ "or BOUNDS_Y + BOUNDS_HEIGHT < ? or BOUNDS_Y > ?)";

	/**
	 * Contained features sql.
	 */
	private static final String CONTAIN_FEATURES_SQL =
		"select FEATURE_ID, FEATURE_NAME, FEATURE_CODE, CONTINENT_CODE, "
		+ "NATION_CODE, STATE_CODE, COUNTY_CODE, ZIP3_CODE, BOUNDS_X, "
		+ "BOUNDS_Y, BOUNDS_WIDTH, BOUNDS_HEIGHT, ANCHOR_X, ANCHOR_Y, "
		+ "LABEL_X, LABEL_Y, DISPLAY_WEIGHT from FEATURE where LAYER_ID = ? "
		+ "and BOUNDS_X >= ? and BOUNDS_Y >= ? and BOUNDS_X <= ? "
		+ "and BOUNDS_Y <= ?";

	/**
	 * Get an enumeration of all feature names.
	 */
	public Enumeration getFeatureNames() {
		Connection conn = null;
		Enumeration en = null;

		try {
			conn = MapLayerManager.getConnection();
			PreparedStatement stmt = conn.prepareStatement(NAME_SQL);
			stmt.setInt(1, id);

			ResultSet rs = stmt.executeQuery();
			// From here the enumeration owns the connection, statement and result set. It releases
			// them only once a read finds no more rows or fails, so the connection stays held
			// until the caller reads it to the end.
			en = new NameEnumeration(conn, stmt, rs);
		}
		catch(Exception e) {
			ReportLog.print(e, ReportLog.ERROR);
			en = Collections.enumeration(Collections.EMPTY_LIST);

			// The connection is released here only on failure. On success the enumeration returned
			// above is responsible for releasing it.
			if(conn != null) {
				MapLayerManager.releaseConnection(conn);
			}
		}

		return en;
	}

	/**
	 * Get all the features of this layer.
	 * @return all map features.
	 */
	public Enumeration getFeatures() {
		Connection conn = null;
		Enumeration en = null;

		try {
			conn = MapLayerManager.getConnection();
			PreparedStatement stmt = conn.prepareStatement(ALL_FEATURES_SQL);
			stmt.setInt(1, id);

			ResultSet rs = stmt.executeQuery();
			en = new FeatureEnumeration(conn, stmt, rs);
		}
		catch(Exception e) {
			ReportLog.print(e, ReportLog.ERROR);
			en = Collections.enumeration(Collections.EMPTY_LIST);

			if(conn != null) {
				MapLayerManager.releaseConnection(conn);
			}
		}

		return en;
	}

	/**
	 * Get the features inside the specified boundary.
	 * @param bounds the specified boundary.
	 * @return an enumeration of contained and intersected features.
	 */
	public Enumeration getFeatures(Rectangle2D bounds) {
		Connection conn = null;
		Enumeration en = null;

		try {
			conn = MapLayerManager.getConnection();
			PreparedStatement stmt = null;

			// Point layers match when the stored BOUNDS_X/BOUNDS_Y lies inside the rectangle.
			// Other layers match on any overlap.
			if(isPointType()) {
				stmt = conn.prepareStatement(CONTAIN_FEATURES_SQL);
				stmt.setInt(1, id);
				stmt.setDouble(2, bounds.getMinX());
				stmt.setDouble(3, bounds.getMinY());
				stmt.setDouble(4, bounds.getMaxX());
				stmt.setDouble(5, bounds.getMaxY());
			}
			else {
				stmt = conn.prepareStatement(BOUNDED_FEATURES_SQL);
				stmt.setInt(1, id);
				// The bind order follows BOUNDED_FEATURES_SQL: minX, maxX, minY, maxY. A feature
				// is excluded only if it lies wholly to one side. For example, with x from 10 to
				// 20, a feature at X=5 with width 3 ends at 8 and is dropped.
				stmt.setDouble(2, bounds.getMinX());
				stmt.setDouble(3, bounds.getMaxX());
				stmt.setDouble(4, bounds.getMinY());
				stmt.setDouble(5, bounds.getMaxY());
			}

			ResultSet rs = stmt.executeQuery();
			en = new FeatureEnumeration(conn, stmt, rs);
		}
		catch(Exception e) {
			ReportLog.print(e, ReportLog.ERROR);
			en = Collections.enumeration(Collections.EMPTY_LIST);

			if(conn != null) {
				MapLayerManager.releaseConnection(conn);
			}
		}

		return en;
	}

	/**
	 * Get all the features with the specified codes.
	 * @param codes the codes that the features must have.
	 * @return an enumeration of matching features, must be distinct.
	 */
	public Enumeration getFeatures(Map codes) {
		StringBuffer sql = new StringBuffer();
		List values = new ArrayList();
		sql.append(SELECT_CLAUSE);
		sql.append(" where LAYER_ID = ?");

		for(Iterator itr = codes.keySet().iterator(); itr.hasNext();) {
			String attr = (String) itr.next();
			String value = (String) codes.get(attr);

			// Only identifying attributes with non-null values become conditions. Because the
			// column name is concatenated into the SQL, it must come from that set. Values are
			// added in the same loop, so their order matches the placeholders, which start at
			// index 2 after the layer id.
			if(value != null && getIdentifyingAttributes().contains(attr)) {
				values.add(value);
				sql.append(" and ");
				sql.append(attr);
				sql.append(" = ?");
			}
		}

		Connection conn = null;
		Enumeration en = null;

		try {
			conn = MapLayerManager.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);

			for(int i = 0; i < values.size(); i++) {
				stmt.setString(i + 2, (String) values.get(i));
			}

			ResultSet rs = stmt.executeQuery();
			en = new FeatureEnumeration(conn, stmt, rs);
		}
		catch(Exception e) {
			ReportLog.print(e, ReportLog.ERROR);
			en = Collections.enumeration(Collections.EMPTY_LIST);

			if(conn != null) {
				MapLayerManager.releaseConnection(conn);
			}
		}

		return en;
	}

	/**
	 * Get a single features with the specified codes.
	 * @param codes the codes that the features must have.
	 * @return the feature matching the specified codes, otherwise null if
	 * no matching feature can be found.
	 */
	public MapFeature getSingleFeature(Map codes) {
		StringBuffer sql = new StringBuffer();
		List values = new ArrayList();
		MapFeature feature = null;
		sql.append(SELECT_CLAUSE);
		sql.append(" where LAYER_ID = ?");

		for(Iterator itr = codes.keySet().iterator(); itr.hasNext();) {
			String attr = (String) itr.next();
			String value = (String) codes.get(attr);

			if(value != null && getIdentifyingAttributes().contains(attr)) {
				values.add(value);
				sql.append(" and ");
				sql.append(attr);
				sql.append(" = ?");
			}
		}

		Connection conn = null;

		try {
			conn = MapLayerManager.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql.toString());
			stmt.setMaxRows(1);
			stmt.setInt(1, id);

			for(int i = 0; i < values.size(); i++) {
				stmt.setString(i + 2, (String) values.get(i));
			}

			ResultSet rs = stmt.executeQuery();
			Enumeration en = new FeatureEnumeration(conn, stmt, rs);

			// This loop reads the result to the end so that the enumeration disposes of its
			// statement and connection. With setMaxRows(1) it reads at most one feature.
			while(en.hasMoreElements()) {
				feature = (MapFeature) en.nextElement();
			}
		}
		catch(Exception e) {
			ReportLog.print(e, ReportLog.ERROR);

			if(conn != null) {
				MapLayerManager.releaseConnection(conn);
			}
		}

		return feature;
	}

	/**
	 * Get the feature with the specified code.
	 * @param code the code of the feature.
	 * @return the feature with the specified code.
	 */
	public MapFeature getFeature(String code) {
		MapFeature feature = null;
		Connection conn = null;

		try {
			conn = MapLayerManager.getConnection();
			PreparedStatement stmt =
				conn.prepareStatement(FEATURE_CODE_SQL);
			stmt.setInt(1, id);
			stmt.setString(2, code);

			ResultSet rs = stmt.executeQuery();
			Enumeration en = new FeatureEnumeration(conn, stmt, rs);

			// Reading to the end makes the enumeration release the connection. If several rows
			// share the code, the last one read is returned.
			while(en.hasMoreElements()) {
				feature = (MapFeature) en.nextElement();
			}
		}
		catch(Exception e) {
			ReportLog.print(e, ReportLog.ERROR);

			if(conn != null) {
				MapLayerManager.releaseConnection(conn);
			}
		}

		return feature;
	}

	/**
	 * Get the named features with optional codes.
	 * @param codes the specified identifying codes.
	 * @param name the specified feature name.
	 * @return an enumeration of matching features.
	 */
	public Enumeration getFeature(Map codes, String name) {
		StringBuffer sql = new StringBuffer();
		List values = new ArrayList();
		sql.append(SELECT_CLAUSE);
		sql.append(" where LAYER_ID = ? and FEATURE_NAME = ?");

		Iterator itr = codes.keySet().iterator();

		while(itr.hasNext()) {
			String attr = (String) itr.next();
			String value = (String) codes.get(attr);

			if(value != null && getIdentifyingAttributes().contains(attr)) {
				values.add(value);
				sql.append(" and ");
				sql.append(attr);
				sql.append(" = ?");
			}
		}

		Connection conn = null;
		Enumeration en = null;

		try {
			conn = MapLayerManager.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			stmt.setString(2, name);

			for(int i = 0; i < values.size(); i++) {
				// Index 1 is the layer id and index 2 the name, so code values start at 3.
				stmt.setString(i + 3, (String) values.get(i));
			}

			ResultSet rs = stmt.executeQuery();
			en = new FeatureEnumeration(conn, stmt, rs);
		}
		catch(Exception e) {
			ReportLog.print(e, ReportLog.ERROR);
			en = Collections.enumeration(Collections.EMPTY_LIST);

			if(conn != null) {
				MapLayerManager.releaseConnection(conn);
			}
		}

		return en;
	}

	/**
	 * Get the matching features with optional codes.
	 * @param codes the specified codes.
	 * @param name the specified feature name.
	 * @return an enumeration of features with similar name or sound.
	 */
	public Enumeration getMatchingFeatures(Map codes, String name) {
		DoubleMetaphone dm = new DoubleMetaphone();
		// The primary and alternate Double Metaphone keys are compared against both stored columns
		// below.
		String mphone = dm.doubleMetaphone(name);
		String mphoneA = dm.doubleMetaphone(name, true);
		StringBuffer sql = new StringBuffer();

		Vector values = new Vector();
		sql.append(SELECT_CLAUSE);
		sql.append(" where LAYER_ID = ? and (MPHONE_PRIMARY = ? "
			+ "or MPHONE_ALTERNATE = ?)");

		// code conditions, shared by both queries
		StringBuffer cond = new StringBuffer();

		for(Iterator itr = codes.keySet().iterator(); itr.hasNext();) {
			String attr = (String) itr.next();
			String value = (String) codes.get(attr);

			if(value != null && getIdentifyingAttributes().contains(attr)) {
				values.add(value);
				cond.append(" and ");
				cond.append(attr);
				cond.append(" = ?");
			}
		}

		Connection conn = null;
		Enumeration en = null;
		PreparedStatement stmt = null;

		try {
			// cond is appended after the phonetic clause, so code values bind from index 4: 1 is
			// the layer id, 2 the primary key and 3 the alternate key.
			sql.append(cond);
			conn = MapLayerManager.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			stmt.setString(2, mphone);
			stmt.setString(3, mphoneA);

			for(int i = 0; i < values.size(); i++) {
				stmt.setString(i + 4, (String) values.get(i));
			}

			ResultSet rs = stmt.executeQuery();
			en = new FeatureEnumeration(conn, stmt, rs);
		}
		catch(Exception e) {
			ReportLog.print(e, ReportLog.ERROR);
			en = Collections.enumeration(Collections.EMPTY_LIST);

			if(conn != null) {
				MapLayerManager.releaseConnection(conn);
			}
		}

		// do string match on first character if no match
		if(!en.hasMoreElements()) {
			sql = new StringBuffer();
			sql.append(SELECT_CLAUSE);
			sql.append(" where LAYER_ID = ? and FEATURE_NAME like ?");

			try {
				sql.append(cond);
				conn = MapLayerManager.getConnection();
				stmt = conn.prepareStatement(sql.toString());
				stmt.setInt(1, id);
				// An empty name throws here. The catch below turns that into an empty enumeration.
				stmt.setString(2, name.charAt(0) + "%");

				for(int i = 0; i < values.size(); i++) {
					stmt.setString(i + 3, (String) values.get(i));
				}

				ResultSet rs = stmt.executeQuery();
				en = new FeatureDistanceEnumeration(conn, stmt, rs, name);
			}
			catch(Exception e) {
				ReportLog.print(e, ReportLog.ERROR);
				en = Collections.enumeration(Collections.EMPTY_LIST);

				if(conn != null) {
					MapLayerManager.releaseConnection(conn);
				}
			}
		}

		return en;
	}

	/**
	 * Get the layer database id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set the unique database id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Get the identifying attributes (ISO code, SCB, FIPS etc).
	 */
	public Set getIdentifyingAttributes() {
		// An unset attribute set yields an empty set, so every code condition is ignored and
		// queries filter by layer only.
		return identifyingAttributes == null ? Collections.EMPTY_SET : identifyingAttributes;
	}

	/**
	 * Set the identifying attributes (ISO code, SCB, FIPS etc).
	 */
	public void setIdentifyingAttributes(Set identifyingAttributes) {
		// This is a read-only view, not a copy. Later changes to the passed set show through, and
		// a null argument throws.
		this.identifyingAttributes = Collections.unmodifiableSet(
			identifyingAttributes);
	}

	/**
	 * Get the layer level.
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Set the layer level.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Get the layer name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the layer display name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Check if this layer has point features.
	 */
	public boolean isPointType() {
		return pointType;
	}

	/**
	 * Set whether this layer has point features.
	 */
	public void setPointType(boolean pointType) {
		this.pointType = pointType;
	}

	/**
	 * Get the zoom threshold of this map layer.
	 */
	public double getZoomThreshold() {
		return zoomThreshold;
	}

	/**
	 * Set the zoom threshold of this map layer.
	 */
	public void setZoomThreshold(double zoomThreshold) {
		this.zoomThreshold = zoomThreshold;
	}

	/**
	 * Get the code attribute field used by mapping during rendering.
	 */
	public String getCodeAttribute() {
		return codeAttribute;
	}

	/**
	 * Set the code attribute field used by mapping during rendering.
	 */
	public void setCodeAttribute(String codeAttribute) {
		this.codeAttribute = codeAttribute;
	}

	/**
	 * Check if this layer is incomplete.
	 */
	public boolean isIncomplete() {
		return incomplete;
	}

	/**
	 * Set the incomplete flag.
	 */
	public void setIncomplete(boolean incomplete) {
		this.incomplete = incomplete;
	}

	/**
	 * Return a string representation of the object.
	 */
	public String toString() {
		return name;
	}

	/**
	 * Get the hash code of this object.
	 */
	public int hashCode() {
		// Identity is the database id alone. The name and other settings are ignored by hashCode
		// and equals.
		return id;
	}

	/**
	 * Test if this object is equivalent to another object.
	 */
	public boolean equals(Object obj) {
		return obj instanceof MapLayer && id == ((MapLayer) obj).id;
	}

	/**
    * Relevance comparator for sorting matching results by how they look in
    * text.
    */
   private class RelevanceComparator implements Comparator
   {
      /**
       * Construct a new RelevanceComparator instance.
       * @param value the entered value to compare against.
       */
      public RelevanceComparator(String value)
      {
         this.value = value;
      }

      /**
       * Compare two objects for order. Returns a negative integer, zero, or
       * a positive integer as the first argument is less than, equal to, or
       * greater than the second.
       * @exception ClassCastException if the arguments's types prevent them
       * from being compared by this Comparator.
       */
      public int compare(Object obj1, Object obj2)
      {
			MapFeature feature1 = (MapFeature) obj1;
			MapFeature feature2 = (MapFeature) obj2;
         int result = 0;

			// With no entered value every pair compares equal. Collections.sort is stable, so
			// database order is kept.
			if(value == null) {
				return 0;
			}

			int cst1 = computeRelevance(value, feature1.getName());
			int cst2 = computeRelevance(value, feature2.getName());

         if(cst1 < cst2) {
            result = -1;
         }
         else if(cst1 > cst2) {
            result = 1;
         }
         else {
            result = 0;
         }

         return result;
      }

      /**
       * Compute relevance between entered value and a possible match.
       */
      private int computeRelevance(String value, String posval)
      {
			// The comparison ignores case, so "ca" and "CA" score the same.
			value = value.toUpperCase();
			posval = posval.toUpperCase();
			int end = 100;

			// when guess 2 character state abbreviation, only consider strings
			// start with the same char and containing the second char
			if(value.length() == 2 && posval.length() >= 2 &&
			   posval.charAt(0) == value.charAt(0) &&
			   posval.indexOf(value.charAt(1)) > 0)
			{
				return 1;
			}

			// Otherwise the cost is the edit distance plus 100, minus 3 when the first characters
			// match. For example, "TEXS" against "TEXAS" has distance 1, giving 1 + 97 = 98.
			int dist = computeLevenshteinDistance(value, posval);

			if(value.length() > 0 && posval.length() > 0 &&
			   posval.charAt(0) == value.charAt(0))
			{
				end -= 3;
			}

			return dist + end;
      }

		private int computeLevenshteinDistance(String s, String t)
		{
	      // This is the standard edit-distance table, where d[i][j] is the cost to turn the first
	      // i characters of s into the first j of t. For example, "KITTEN" to "SITTING" is 3.
	      int n = s.length();
	      int m = t.length();

	      // An empty string is as far from the other as the other's length.
	      if(n == 0) {
	         return m;
	      }
			else if(m == 0) {
	         return n;
	      }

	      int[][] d = new int[n + 1][m + 1];

	      for(int i = 0; i <= n; i++) {
	         d[i][0] = i;
	      }

	      for(int j = 0; j <= m; j++) {
	         d[0][j] = j;
	      }

	      for(int i = 1; i <= n; i++) {
	         char s_i = s.charAt(i - 1);

	         for(int j = 1; j <= m; j++) {
	            char t_j = t.charAt(j - 1);
	            int cost = (s_i == t_j) ? 0 : 1;

	            int dic = d[i - 1][j] + 1;
	            int dci = d[i][j - 1] + 1;
	            int dcc = d[i - 1][j - 1] + cost;
	            d[i][j] = Math.min(dic, Math.min(dci, dcc));
	         }
	      }

	      return d[n][m];
		}

      private String value = null;
   }

	/**
	 * Name Enumeration for all the feature names.
	 */
	private static class NameEnumeration implements Enumeration {
		/**
		 * Construct a enumeration with the database connection and result set.
		 * @param conn the database connection.
		 * @param stmt the statement of this query.
		 * @param rs the result set.
		 */
		public NameEnumeration(Connection conn, PreparedStatement stmt,
			ResultSet rs) {
			this.conn = conn;
			this.stmt = stmt;
			this.rs = rs;

			try {
				// The first row is read ahead so that hasMoreElements can answer without touching
				// the database. An empty result releases the connection at once.
				more = rs.next();

				if(!more) {
					dispose();
				}
			}
			catch(Exception e) {
				ReportLog.print(e, ReportLog.ERROR);
				more = false;
				dispose();
			}
		}

		/**
		 * Test if the enumeration has more element.
		 * @return true if there are more available elements, false otherwise.
		 */
		public boolean hasMoreElements() {
			return more;
		}

		/**
		 * Get the next available name element in the enumeration.
		 * @return the next available element.
		 */
		public Object nextElement() {
			if(!more) {
				throw new NoSuchElementException();
			}

			String name = null;

			try {
				name = rs.getString(1);
				// The next row is read ahead before the current value is returned, and the
				// connection is released as soon as the last row has been handed out.
				more = rs.next();

				if(!more) {
					dispose();
				}
			}
			catch(Exception e) {
				ReportLog.print(e, ReportLog.ERROR);
				more = false;
				dispose();
			}

			return name;
		}

		/**
		 * Dispose this enumeration.
		 */
		private void dispose() {
			try {
				rs.close();
				stmt.close();
			}
			catch(Exception e) {
				ReportLog.print(e, ReportLog.ERROR);
			}
			finally {
				// The connection is returned even if closing the result set or statement throws.
				MapLayerManager.releaseConnection(conn);
			}
		}

		private boolean more = true;
		private Connection conn = null;
		private PreparedStatement stmt = null;
		private ResultSet rs = null;
	}

	/**
	 * This class serves as an enumeration for reading map features. It
	 * automatically look up the cache and put result into cache if the feature
	 * is not in the cache.
	 */
	private class FeatureEnumeration implements Enumeration
	{
		/**
		 * Construct a enumeration with the database connection and result set.
		 * @param conn the database connection.
		 * @param stmt the statement of this query.
		 * @param rs the result set.
		 */
		public FeatureEnumeration(Connection conn, PreparedStatement stmt,
			ResultSet rs) {
			this.conn = conn;
			this.stmt = stmt;
			this.rs = rs;

			try {
				// The first row is read ahead. With no rows the enumeration is empty and the
				// connection is already released.
				more = rs.next();

				if(!more) {
					dispose();
				}
			}
			catch(Exception e) {
				ReportLog.print(e, ReportLog.ERROR);
				more = false;
				dispose();
			}
		}
		/**
		 * Test if the enumeration has more element.
		 * @return true if there are more available elements, false otherwise.
		 */
		public boolean hasMoreElements() {
			return more;
		}

		/**
		 * Get the next available map feature from the enumeration.
		 * @return next available map feature.
		 */
		public Object nextElement() {
			if(!more) {
				throw new NoSuchElementException();
			}

			MapFeature feature = null;

			try {
				Object key = rs.getObject(1);
				// fcache is static and keyed only by the FEATURE_ID value, so it is shared across
				// all MapLayer instances. On a hit the other columns are not read, and the cached
				// object is returned as is.
				feature = (MapFeature) fcache.get(key);

				if(feature == null) {
					feature = new MapFeature();
					feature.setLayer(MapLayer.this);
					feature.setId(rs.getInt(1));
					feature.setName(rs.getString(2));
					feature.setCode(rs.getString(3));
					feature.setContinentCode(rs.getString(4));
					feature.setNationCode(rs.getString(5));
					feature.setStateCode(rs.getString(6));
					feature.setCountyCode(rs.getString(7));
					feature.setZip3Code(rs.getString(8));
					feature.setBounds(new DRectangle(rs.getDouble(9),
						rs.getDouble(10), rs.getDouble(11), rs.getDouble(12)));
					feature.setAnchorPosition(new DPoint(rs.getDouble(13),
						rs.getDouble(14)));

					// A label position of (0, 0) is treated as absent and is left unset.
					if(rs.getDouble(15) != 0 || rs.getDouble(16) != 0) {
						feature.setLabelPosition(new DPoint(rs.getDouble(15),
							rs.getDouble(16)));
					}

					feature.setDisplayWeight(rs.getDouble(17));
					fcache.put(key, feature);
				}

				more = rs.next();

				if(!more) {
					dispose();
				}
			}
			catch(Exception e) {
				ReportLog.print(e, ReportLog.ERROR);
				more = false;
				dispose();
			}

			return feature;
		}

		/**
		 * Dispose this enumeration.
		 */
		private void dispose() {
			try {
				rs.close();
				stmt.close();
			}
			catch(Exception e) {
				ReportLog.print(e, ReportLog.ERROR);
			}
			finally {
				MapLayerManager.releaseConnection(conn);
			}
		}

		private boolean more = true;
		private Connection conn = null;
		private PreparedStatement stmt = null;
		private ResultSet rs = null;
	}

	/**
	 * This class serves as an enumeration for reading map features sorted by
	 * relevance. It automatically look up the cache and put result into cache
	 * if the feature is not in the cache.
	 */
	private class FeatureDistanceEnumeration implements Enumeration
	{
		/**
		 * Construct a enumeration with the database connection and result set.
		 * @param conn the database connection.
		 * @param stmt the statement of this query.
		 * @param rs the result set.
		 * @param name the name to sort the features by relevance to.
		 */
		public FeatureDistanceEnumeration(Connection conn,
			PreparedStatement stmt, ResultSet rs, String name)
		{
			// Unlike FeatureEnumeration, this class reads everything it needs in the constructor
			// and releases the connection in the finally block below. The caller holds no database
			// resources afterwards.
			try {
				// read max 1000 tuples
				for(int i = 0; i < 1000 && rs.next(); i++) {
					MapFeature feature = null;
					Object key = rs.getObject(1);
					feature = (MapFeature) fcache.get(key);

					if(feature == null) {
						feature = new MapFeature();
						feature.setLayer(MapLayer.this);
						feature.setId(rs.getInt(1));
						feature.setName(rs.getString(2));
						feature.setCode(rs.getString(3));
						feature.setContinentCode(rs.getString(4));
						feature.setNationCode(rs.getString(5));
						feature.setStateCode(rs.getString(6));
						feature.setCountyCode(rs.getString(7));
						feature.setZip3Code(rs.getString(8));
						feature.setBounds(new DRectangle(rs.getDouble(9),
							rs.getDouble(10), rs.getDouble(11), rs.getDouble(12)));
						feature.setAnchorPosition(new DPoint(rs.getDouble(13),
							rs.getDouble(14)));

						if(rs.getDouble(15) != 0 || rs.getDouble(16) != 0) {
							feature.setLabelPosition(new DPoint(rs.getDouble(15),
								rs.getDouble(16)));
						}

						feature.setDisplayWeight(rs.getDouble(17));
						fcache.put(key, feature);
					}

					features.add(feature);
				}

				// Features with lower relevance cost sort first. Any rows read before an exception
				// are kept, and if the exception comes before this line they stay in database
				// order.
				Collections.sort(features, new RelevanceComparator(name));

				// keep 100 most relevant results
				if(features.size() > 100) {
					features.setSize(100);
				}
			}
			catch(Exception e) {
				ReportLog.print(e, ReportLog.ERROR);
			}
			finally {
				try {
					rs.close();
					stmt.close();
					MapLayerManager.releaseConnection(conn);
				}
				catch(Exception e) {
					ReportLog.print(e, ReportLog.ERROR);
				}
			}
		}

		/**
		 * Get the next available map feature from the enumeration.
		 * @return next available map feature.
		 */
		public Object nextElement() {
			// Past the end this throws the Vector's index exception, not NoSuchElementException.
			return features.get(idx++);
		}

		/**
		 * Test if the enumeration has more element.
		 * @return true if there are more available elements, false otherwise.
		 */
		public boolean hasMoreElements() {
			return idx < features.size();
		}

		private int idx = 0;
		private Vector features = new Vector<>();
	}

	/**
	 * Check if this layer is a mapping layer.
	 */
	public boolean isMapping() {
		return getId() != 5 && getId() != 6;
	}

	private int id;
	private String name;
	private int level;
	private double zoomThreshold;
	private boolean pointType;
	private Set identifyingAttributes;
	private String codeAttribute;
	private boolean incomplete;

	private static DataCache fcache = new DataCache(20000, 600000L); // 10 min
}
