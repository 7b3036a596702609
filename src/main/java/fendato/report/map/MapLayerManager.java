package fendato.report.map;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.uql.jdbc.JDBCConnectionPool;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.util.Tool;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * The MapLayerManager manages a set of map layers.
 *
 */
public class MapLayerManager {
	/**
	 * Creates a new instance of MapLayerManager.
	 */
	private MapLayerManager() {
	}

	/**
	 * Initializes the map layer manager.
	 */
	private synchronized void init() {
		// layers is assigned before the load runs, so the load happens at most once per manager. A
		// failed load leaves it empty or partial.
		if(layers != null) {
			return;
		}

		layers = new LinkedHashMap();

		Connection conn = null;
		PreparedStatement cstmt = null;
		Statement lstmt = null;

		try {
			conn = getConnection();
			cstmt = conn.prepareStatement(CODES_SQL);
			lstmt = conn.createStatement();
			// LAYER_SQL sorts by level, and the LinkedHashMap keeps that order for getLayers and
			// getLayer(String).
			ResultSet lres = lstmt.executeQuery(LAYER_SQL);

			// layer table
			while(lres.next()) {
				MapLayer layer = new MapLayer();
				layer.setId(lres.getInt(1));
				layer.setName(lres.getString(2));
				layer.setZoomThreshold(lres.getDouble(3));
				layer.setLevel(lres.getInt(4));
				layer.setPointType(lres.getBoolean(5));
				layer.setCodeAttribute(lres.getString(6));
				layer.setIncomplete(lres.getBoolean(7));

				HashSet attrs = new HashSet();
				// The one prepared statement is reused to fetch each layer's identifying
				// attributes.
				cstmt.setInt(1, layer.getId());
				ResultSet cres = cstmt.executeQuery();

				while(cres.next()) {
					attrs.add(cres.getString(1));
				}

				cres.close();
				layer.setIdentifyingAttributes(attrs);
				layers.put(new Integer(layer.getId()), layer);
			}

			lres.close();
			lstmt.close();
			cstmt.close();
		}
		catch(IllegalStateException e) {
			// A missing map database reaches the caller. Other errors are only logged.
			throw e;
		}
		catch(Exception e) {
			ReportLog.print(e, ReportLog.ERROR);
		}
		finally {
			try {
				if(lstmt != null) {
					lstmt.close();
				}
			}
			catch(Exception e) {
				ReportLog.print(e, ReportLog.ERROR);
			}

			try {
				if(cstmt != null) {
					cstmt.close();
				}
			}
			catch(Exception e) {
				ReportLog.print(e, ReportLog.ERROR);
			}

			if(conn != null) {
				releaseConnection(conn);
			}
		}
	}

	/**
	 * Gets an instance of a MapLayerManager.
	 * @return an instance of a MapLayerManager.
	 */
	public static synchronized MapLayerManager getManager() {
		// This is the single shared instance. Layers load on the first query, not here.
		if(manager == null) {
			manager = new MapLayerManager();
		}

		return manager;
	}

	/**
	 * Gets the number of map layers supported.
	 * @return the number of map layers supported.
	 */
	public int getLayerCount() {
		init();
		return layers.size();
	}

	/**
	 * Gets the map layer with a particular id.
	 * @param layerId the id of the map layer to be returned.
	 * @return the map layer with the specified id.
	 */
	public MapLayer getLayer(int layerId) {
		init();
		return (MapLayer) layers.get(new Integer(layerId));
	}

	/**
	 * Gets the map layer from its identifying attribute.
	 * @param attribute the identifying attribute of the layer
	 * @return the map layer with the specified identifying attribute.
	 */
	public MapLayer getLayer(String attribute) {
		init();

		for(Iterator iter = layers.values().iterator(); iter.hasNext();) {
			MapLayer layer = (MapLayer) iter.next();

			// This returns the lowest-level layer with that code attribute, or null if there is
			// none. A null attribute throws.
			if(attribute.equals(layer.getCodeAttribute())) {
				return layer;
			}
		}

		return null;
	}

	/**
	 * Gets an enumeration of all the map layers supported.
	 * @return an enumeration of all the map layers supported.
	 */
	public Enumeration getLayers() {
		init();
		return Collections.enumeration(layers.values());
	}

	/**
	 * Gets an enumeration of all the map layers with a particular level.
	 * @param level the level of the map layers to be returned.
	 * @return an enumeration of all the map layers with the specified level.
	 */
	public Enumeration getLayers(int level) {
		init();
		LinkedList llayers = new LinkedList();

		for(Iterator iter = layers.values().iterator(); iter.hasNext();) {
			MapLayer layer = (MapLayer) iter.next();

			if(layer.getLevel() == level) {
				llayers.add(layer);
			}
		}

		return Collections.enumeration(llayers);
	}

	/**
	 * Gets a connection to the map database, creating the connection pool
	 * on first use. Throws an IllegalStateException if the map database
	 * cannot be found.
	 */
	static synchronized Connection getConnection() {
		// The data source and pool are built once and shared by all threads.
		if(connectionPool == null) {
			String mapUrl = ReportEnv.getProperty("map.shp.url");

			// A configured map.shp.url is used as is. Only a derived path must have a .properties
			// file beside it: "./mapdb" needs "./mapdb.properties" and gives
			// "jdbc:hsqldb:./mapdb".
			if(mapUrl == null) {
				mapUrl = getMapPath();
				File dbFile = new File(mapUrl + ".properties");

				if(!dbFile.exists()) {
					ReportLog.print("Map file missing: " + mapUrl, ReportLog.ERROR);
					throw new IllegalStateException("The map database is " +
						"not configured correctly.");
				}
			}

			dataSource = new JDBCDataSource();
			dataSource.setName("Internal Map Datasource");
			dataSource.setAnsiJoin(true);
			dataSource.setRequireLogin(true);
			dataSource.setUser("sa");
			dataSource.setPassword("");
			dataSource.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			String url = "jdbc:hsqldb:" + mapUrl;
			dataSource.setURL(url);
			dataSource.setDriver("org.hsqldb.jdbcDriver");

			connectionPool = new JDBCConnectionPool(5, 10);
		}

		return connectionPool.getConnection(dataSource, null);
	}

	/**
	 * Get the map database path.
	 */
	static String getMapPath() {
		String mapDir = ReportEnv.getProperty("map.shp.dir");

		// map.shp.dir may point to the database directly, or to the parent
		// directory.
		if(mapDir != null) {
			if(new File(mapDir + "/mapdb.properties").exists()) {
				return mapDir + "/mapdb";
			}
			else {
				return mapDir;
			}
		}

		// try to find the map db in the classpath so the path doesn't have
		// to be configured by hand
		String[] files = new String[] {
			"/lib/map/hsqldb/mapdb.properties",
			"/map/hsqldb/mapdb.properties",
			"hsqldb/mapdb.properties",
			"mapdb.properties" };

		// Classpath candidates are tried in order, and the first one found wins.
		for(int i = 0; i < files.length; i++) {
			String path = Tool.findFileInClasspath(files[i], false);

			if(path != null) {
				// strip off the "mapdb.properties"
				int off = path.lastIndexOf("mapdb.properties");
				return path.substring(0, off) + "/mapdb";
			}
		}

		// This path is relative to the working directory.
		return "./mapdb";
	}

	/**
	 * Releases a connection back to the pool.
	 */
	static void releaseConnection(Connection conn) {
		// This is only valid after getConnection has created the pool.
		connectionPool.releaseConnection(dataSource, conn);
	}

	private LinkedHashMap layers = null;
	private static MapLayerManager manager = null;

	private static JDBCDataSource dataSource = null;
	private static JDBCConnectionPool connectionPool = null;

	/**
	 * SQL queries for fetching layer information.
	 */
	private static final String LAYER_SQL =
		"select LAYER_ID, LAYER_NAME, ZOOM_THRESHOLD, LEVEL, POINT_TYPE, " +
		"CODE_ATTRIBUTE, INCOMPLETE from LAYER order by LEVEL asc";
	/**
	 * SQL queries for fetching layer information.
	 */
	private static final String CODES_SQL =
		"select COLUMN_NAME from LAYER_CODES where LAYER_ID = ?";
}
