package fendato.report.map;

import fendato.report.ReportLog;
import fendato.report.map.internal.WKBReader;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A feature contains the geometric objects that represent the shape of a
 * geographic area.
 *
 */
public class MapFeature implements Serializable {
	/**
	 * Closes any open map layer db connections associated with the current
	 * thread, returning the connection to the connection pool.
	 */
	public static void close() {
		// Only the current thread's connection is closed, so this must run on each thread that
		// called getShape. Otherwise the connection stays out of the pool until its Pair is
		// finalized.
		Pair pair = (Pair) LOCAL.get();

		if(pair != null) {
			pair.close();
			LOCAL.set(null);
		}
	}

	/**
	 * Gets the shape that defines this feature.
	 * @return the shape that defines this feature. If the shape cannot be
	 * retrieved, null is returned.
	 */
	public Shape getShape() {
		// The shape is loaded once and cached. It is transient, so a deserialized feature loads it
		// again. After a failure it stays null, and the next call tries again.
		if(shape == null) {
			try {
				PreparedStatement stmt = getStatement();
				// The per-thread statement is reused, so the id parameter is set again on each
				// call.
				stmt.setInt(1, id);
				ResultSet res = stmt.executeQuery();

				try {
					// If no row exists for this id, the shape stays null.
					if(res.next()) {
						InputStream in = res.getBinaryStream(1);
						try {
							WKBReader marshaller =
								new WKBReader();
							shape = marshaller.read(in);
						}
						finally {
							in.close();
						}
						// don't release connection here because it's still
						// open. see close() for removing from thread local
					}
				}
				finally {
					res.close();
				}
			}
			catch(Exception ex) {
				ReportLog.print(ex, ReportLog.ERROR);
			}
		}

		return shape;
	}

	/**
	 * Gets the prepared statement to retrieve the map shape. Caches the
	 * connection and prepared statement used for map shape retrievals and
	 * should only get a single query - getShape in this class.
	 */
	private PreparedStatement getStatement() throws Exception {
		// Each thread holds one connection and statement from its first shape load until close().
		// The statement is bound to SHAPE_SQL only.
		Pair pair = (Pair) LOCAL.get();

		// cache connection + prepared statement per thread.
		if(pair == null) {
			Connection conn = MapLayerManager.getConnection();
			PreparedStatement stmt;

			try {
				stmt = conn.prepareStatement(SHAPE_SQL);
			}
			catch(Exception ex) {
				MapLayerManager.releaseConnection(conn);
				throw ex;
			}
			pair = new Pair(conn, stmt);
			LOCAL.set(pair);
		}

		return pair.ps;
	}

	/**
	 * Gets the anchor position.
	 */
	public Point2D getAnchorPosition() {
		return anchorPosition;
	}

	/**
	 * Sets the anchor position.
	 */
	public void setAnchorPosition(Point2D anchorPosition) {
		this.anchorPosition = anchorPosition;
	}

	/**
	 * Gets the bounds of this geographic feature.
	 * @return the minimum and maximum x,y coordinate values for this
	 * geographic feature.
	 */
	public Rectangle2D getBounds() {
		return bounds;
	}

	/**
	 * Sets the bounds.
	 */
	public void setBounds(Rectangle2D bounds) {
		this.bounds = bounds;
	}

	/**
	 * Gets the code for this geographic feature.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Sets the code.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Gets the continent code of this geographic feature.
	 */
	public String getContinentCode() {
		return continentCode;
	}

	/**
	 * Sets the continent code.
	 */
	public void setContinentCode(String continentCode) {
		this.continentCode = continentCode;
	}

	/**
	 * Gets the county code of this geographic feature.
	 * @return a String representing the county code associated with this
	 * geographic feature. This is null if the feature does not have a county
	 * assignment.
	 */
	public String getCountyCode() {
		return countyCode;
	}

	/**
	 * Sets the county code.
	 */
	public void setCountyCode(String countyCode) {
		this.countyCode = countyCode;
	}

	/**
	 * Gets the display weight of this geographic feature.
	 */
	public double getDisplayWeight() {
		return displayWeight;
	}

	/**
	 * Sets the display weight.
	 */
	public void setDisplayWeight(double displayWeight) {
		this.displayWeight = displayWeight;
	}

	/**
	 * Gets the unique identification number for this feature.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Gets the preferred label position.
	 */
	public Point2D getLabelPosition() {
		return labelPosition;
	}

	/**
	 * Sets the preferred label position.
	 */
	public void setLabelPosition(Point2D labelPosition) {
		this.labelPosition = labelPosition;
	}

	/**
	 * Gets the layer this geographic feature belongs to.
	 * @return the layer this geographic feature belongs to.
	 */
	public MapLayer getLayer() {
		return layer;
	}

	/**
	 * Sets the layer.
	 */
	public void setLayer(MapLayer layer) {
		this.layer = layer;
	}

	/**
	 * Gets the name of this geographic feature.
	 * @return the name of this geographic feature.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the nation code of this geographic feature.
	 * @return the nation code of this geographic feature.
	 */
	public String getNationCode() {
		return nationCode;
	}

	/**
	 * Sets the nation code.
	 */
	public void setNationCode(String nationCode) {
		this.nationCode = nationCode;
	}

	/**
	 * Gets the state code of this geographic feature.
	 * @return the state code of this geographic feature.
	 */
	public String getStateCode() {
		return stateCode;
	}

	/**
	 * Sets the state code.
	 */
	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	/**
	 * Gets the zip 3 code of this geographic feature.
	 * @return the zip 3 code of this geographic feature.
	 */
	public String getZip3Code() {
		return zip3Code;
	}

	/**
	 * Sets the zip 3 code.
	 */
	public void setZip3Code(String zip3Code) {
		this.zip3Code = zip3Code;
	}

	/**
	 * Returns the default zoom value for this geographic feature.
	 * @return the default zoom value for this geographic feature.
	 */
	public double getDefaultZoom() {
		Rectangle2D bounds = getBounds();

		// Example: bounds 36 wide and 10.5 high give 3 * min(10, 5) = 15. A smaller side gives a
		// larger zoom, and null bounds throw.
		return 3 * Math.min(360 / bounds.getWidth(), 52.5 / bounds.getHeight());
	}

	/**
	 * Checks if two features are equal, that is, they have the same id.
	 */
	public boolean equals(Object obj) {
		// Only the id is compared, so features from different layers with the same id are equal.
		return obj instanceof MapFeature && ((MapFeature) obj).id == id;
	}

	/**
	 * Gets the hash code of this geographic feature, which is the id.
	 */
	public int hashCode() {
		return id;
	}

	/**
	 * @return the name of this geographic object.
	 */
	public String toString() {
		return name;
	}

	/**
	 * Container for db connection and prepared statement.
	 */
	private static class Pair {
		public Pair(Connection conn, PreparedStatement ps) {
			this.conn = conn;
			this.ps = ps;
		}

		/**
		 * Closes the resources owned by this pair.
		 */
		public void close() {
			// conn is cleared afterward, so a second close, such as from finalize, does nothing.
			// Errors while closing are dropped.
			if(conn != null) {
				try {
					ps.close();
				}
				catch(Exception ignore) {
				}

				try {
					MapLayerManager.releaseConnection(conn);
				}
				catch(Exception ignore) {
				}
			}

			conn = null;
			ps = null;
		}

		/**
		 * This is a fallback that returns the connection if close() was never called on the owning
		 * thread.
		 */
		protected void finalize()
			throws Throwable
		{
			close();
			super.finalize();
		}

		public Connection conn;
		public PreparedStatement ps;
	}

	/**
	 * Per-thread connection cache and SQL for fetching shape.
	 */
	private static final ThreadLocal LOCAL = new ThreadLocal();
	private static final String SHAPE_SQL =
		"select GEOMETRY from FEATURE_SHAPES where FEATURE_ID = ?";

	private int id;
	private MapLayer layer;
	private String name;
	private String code;
	private String continentCode;
	private String nationCode;
	private String stateCode;
	private String countyCode;
	private String zip3Code;
	private double displayWeight;
	private Rectangle2D bounds;
	private Point2D anchorPosition;
	private Point2D labelPosition;
	private transient Shape shape;
}
