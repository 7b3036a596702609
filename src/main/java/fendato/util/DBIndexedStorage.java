package fendato.util;

import fendato.report.ReportLog;
import fendato.util.db.DBConnectionPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Indexed storage kept in database tables, using the shared DB connection pool.
 */
public abstract class DBIndexedStorage extends AbstractIndexedStorage {
	/**
	 * Reads the path from the "storage.path" property. Every row this storage reads or writes is
	 * scoped by that path.
	 */
	public DBIndexedStorage(Properties prop) {
		this(prop.getProperty("storage.path"));
	}

	public DBIndexedStorage(String path) {
		this.path = path;

		// The pool is fetched before the schema load. Every later call goes through getPool().
		init();

		// get db object from schema file
		synchronized(sqlMap) {
			// getType() is called from here during construction, before any subclass fields are
			// set, so it must not depend on subclass instance state. If loading fails, the error
			// is logged and inited is still set, so the load is not retried and sqlMap may lack
			// some lists.
			if(!inited) {
				try  {
					InputStream is = getClass().getResourceAsStream(DB_SPACE_SCHEMA);

					getScriptFromNode(Tool.parseXML(is).getDocumentElement());

					is.close();
				}
				catch(Exception e) {
					ReportLog.print(e, ReportLog.ERROR);
				}

				inited = true;
			}
		}
	}

	/** Get the DB type.
	 */
	public abstract String getType();

	/** Init context.
	 */
	@Override
	public boolean initContext() {
		// Delegates to the pool.
		return getPool().initContextConnection();
	}

	/** Release context.
	 */
	@Override
	public void destroyContext() {
		getPool().distroyContextConnection();
	}

	/** Get by key.
	 */
	@Override
	protected byte[] get(String key) throws Exception {
		Connection conn = null;
		PreparedStatement pdstm = null;
		ResultSet rs = null;

		try {
			InputStream content = null;

			// Only the first matching row is read. A missing row and a row with null content both
			// return null.
			conn = getPool().getConnection();
			pdstm = conn.prepareStatement(SQL_CHECK);
			pdstm.setString(1, path);
			pdstm.setString(2, key);
			rs = pdstm.executeQuery();

			if(rs.next()) {
				content = rs.getBinaryStream("content");
			}

			if(content == null) {
				return null;
			}

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] data = new byte[4096];
			int len = 0;

			// Copies the stream in 4096-byte chunks until read returns -1. An empty blob yields a
			// zero-length array, not null.
			while((len = content.read(data)) >= 0) {
				bout.write(data, 0, len);
			}

			content.close();
			return bout.toByteArray();
		}
		finally {
			try {
				if(rs != null) {
					rs.close();
				}

				if(pdstm != null) {
					pdstm.close();
				}

				// Runs in finally so the connection goes back to the pool on every path, including
				// the early null return.
				getPool().releaseConnection(conn);
			}
			catch(Exception ex) {
			}
		}
	}

	/** Save or update.
	 */
	@Override
	protected void put(String key, byte[] data) throws Exception {
		Connection conn = null;
		PreparedStatement pdstm = null;
		ResultSet rs = null;

		try {
			int len = data.length;
			// One stream serves both branches. Only one of them consumes it.
			InputStream content = new ByteArrayInputStream(data);

			conn = getPool().getConnection();
			// SQL_CHECK is reused here only to test whether the row exists, which decides between
			// update and insert.
			pdstm = conn.prepareStatement(SQL_CHECK);
			pdstm.setString(1, path);
			pdstm.setString(2, key);
			rs = pdstm.executeQuery();

			if(rs.next()) {
				// close the own resource
				rs.close();
				rs = null;
				pdstm.close();
				pdstm = null;
				pdstm = conn.prepareStatement(SQL_UPDATE);

				pdstm.setBinaryStream(1, content, len);
				pdstm.setString(2, path);
				pdstm.setString(3, key);
				pdstm.executeUpdate();

				// close the own resource
				pdstm.close();
				pdstm = null;
			}
			else {
				// close the own resource
				rs.close();
				rs = null;
				pdstm.close();
				pdstm = null;
				pdstm = conn.prepareStatement(SQL_INSERT);

				pdstm.setString(1, path);
				pdstm.setString(2, key);
				pdstm.setBinaryStream(3, content, len);
				pdstm.executeUpdate();

				// close the own resource
				pdstm.close();
				pdstm = null;
			}

			// recordLastModified commits the connection itself, so the content change and the
			// timestamp are committed together there. The commit that follows then has nothing
			// left to do.
			recordLastModified(conn);
			conn.commit();
		}
		catch(Exception ex) {
			try {
				conn.rollback();
			}
			catch(Exception e1) {
			}

			// Rethrown after rollback, unlike the boolean methods below, which log and return
			// false.
			throw ex;
		}
		finally {
			try {
				// close the own resource
				if(rs != null) {
					rs.close();
				}

				if(pdstm != null) {
					pdstm.close();
				}
			}
			catch(Exception ex) {
			}

			getPool().releaseConnection(conn);
		}
	}

	/** Clear all keys under this path.
	 */
	public boolean clear() {
		Connection conn = null;
		PreparedStatement pdstm = null;

		try {
			conn = getPool().getConnection();
			// Removes every key under this path. Other paths sharing the table are untouched.
			pdstm = conn.prepareStatement("delete from indexStorage where path = ?");
			pdstm.setString(1, path);
			pdstm.executeUpdate();

			// close the own resource
			pdstm.close();
			pdstm = null;

			recordLastModified(conn);
			conn.commit();

			return true;
		}
		catch(Exception ex) {
			try {
				conn.rollback();
			}
			catch(Exception e1) {
			}

			ReportLog.print(ex, ReportLog.ERROR);
			return false;
		}
		finally {
			try {
				if(pdstm != null) {
					pdstm.close();
				}
			}
			catch(Exception ex) {
			}

			getPool().releaseConnection(conn);
		}
	}

	/** Check if the key exists.
	 */
	public boolean contains(String key) {
		Connection conn = null;
		PreparedStatement pdstm = null;
		ResultSet rs = null;

		try {
			conn = getPool().getConnection();
			pdstm = conn.prepareStatement(
				"select objectKey from indexStorage where path = ? and objectKey = ?");
			pdstm.setString(1, path);
			pdstm.setString(2, key);
			rs = pdstm.executeQuery();

			if(rs.next()) {
				// close the own resource
				rs.close();
				rs = null;
				pdstm.close();
				pdstm = null;
				// A false result covers both a missing key and a query error. Callers cannot tell
				// them apart.
				return true;
			}
			else {
				// close the own resource
				rs.close();
				rs = null;
				pdstm.close();
				pdstm = null;
				return false;
			}
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
			return false;
		}
		finally {
			try {
				// close the own resource
				if(rs != null) {
					rs.close();
				}

				if(pdstm != null) {
					pdstm.close();
				}
			}
			catch(Exception ex) {
			}

			getPool().releaseConnection(conn);
		}
	}

	/** Remove a key from storage.
	 */
	public boolean remove(String key) {
		Connection conn = null;
		PreparedStatement pdstm = null;

		try {
			conn = getPool().getConnection();
			pdstm = conn.prepareStatement(
				"delete from indexStorage where path = ? and objectKey = ?");
			pdstm.setString(1, path);
			pdstm.setString(2, key);
			// The affected row count is ignored, so removing an absent key still returns true.
			pdstm.executeUpdate();

			// close the own resource
			pdstm.close();
			pdstm = null;

			recordLastModified(conn);
			conn.commit();

			return true;
		}
		catch(Exception ex) {
			try {
				conn.rollback();
			}
			catch(Exception e1) {
			}

			ReportLog.print(ex, ReportLog.ERROR);
			return false;
		}
		finally {
			try {
				if(pdstm != null) {
					pdstm.close();
				}
			}
			catch(Exception ex) {
			}

			getPool().releaseConnection(conn);
		}
	}

	/** Rename a key.
	 */
	public boolean rename(String oldKey, String newKey, boolean overwrite) {
		Connection conn = null;
		PreparedStatement pdstm = null;
		ResultSet rs = null;

		try {
			conn = getPool().getConnection();
			// first check the old key exists or not
			pdstm = conn.prepareStatement(
				"select objectKey from indexStorage where path = ? and objectKey = ?");
			pdstm.setString(1, path);
			pdstm.setString(2, oldKey);
			rs = pdstm.executeQuery();

			if(!rs.next()) {
				// A missing old key returns false before any change. The finally block closes the
				// open result set and statement.
				return false;
			}

			// close the own resource
			rs.close();
			rs = null;
			pdstm.close();
			pdstm = null;

			// then check target key exists or not
			pdstm = conn.prepareStatement(
				"select objectKey from indexStorage where path = ? and objectKey = ?");
			pdstm.setString(1, path);
			pdstm.setString(2, newKey);
			rs = pdstm.executeQuery();

			// An existing target is replaced only when overwrite is set. It is deleted before the
			// key update so that no two rows share the new key.
			if(rs.next()) {
				if(overwrite) {
					// need to overwrite the origin
					// close the own resource
					rs.close();
					rs = null;
					pdstm.close();
					pdstm = null;

					// delete the origin
					pdstm = conn.prepareStatement(
						"delete from indexStorage where path = ? and objectKey = ?");
					pdstm.setString(1, path);
					pdstm.setString(2, newKey);
					pdstm.executeUpdate();

					// close the own resource
					pdstm.close();
					pdstm = null;

					// update the key to a new one
					pdstm = conn.prepareStatement(
						"update indexStorage set objectKey = ? where path = ? and objectKey = ?");
					pdstm.setString(1, newKey);
					pdstm.setString(2, path);
					pdstm.setString(3, oldKey);
					pdstm.executeUpdate();

					recordLastModified(conn);

					// close the own resource
					pdstm.close();
					pdstm = null;

					// The delete and the update are committed together, so a failure in between
					// rolls back both.
					conn.commit();

					return true;
				}
				else {
					// close the own resource
					rs.close();
					rs = null;
					pdstm.close();
					pdstm = null;

					return false;
				}
			}
			else {
				// close the own resource
				rs.close();
				rs = null;
				pdstm.close();
				pdstm = null;

				// update the key to a new one
				pdstm = conn.prepareStatement(
					"update indexStorage set objectKey = ? where path = ? and objectKey = ?");
				pdstm.setString(1, newKey);
				pdstm.setString(2, path);
				pdstm.setString(3, oldKey);
				pdstm.executeUpdate();

				// close the own resource
				pdstm.close();
				pdstm = null;

				recordLastModified(conn);
				conn.commit();

				return true;
			}
		}
		catch(Exception ex) {
			try {
				conn.rollback();
			}
			catch(Exception e1) {
			}

			ReportLog.print(ex, ReportLog.ERROR);
			return false;
		}
		finally {
			try {
				// close the own resource
				if(rs != null) {
					rs.close();
				}
				if(pdstm != null) {
					pdstm.close();
				}
			}
			catch(Exception ex) {
			}

			getPool().releaseConnection(conn);
		}
	}

	/** Return the number of keys under this path.
	 */
	public long size() {
		Connection conn = null;
		PreparedStatement pdstm = null;
		ResultSet rs = null;
		// Stays -1 if the query fails, which lets callers tell a failure apart from an empty path
		// (0).
		long count = -1;

		try {
			conn = getPool().getConnection();
			pdstm = conn.prepareStatement("select count(*) from indexStorage where path = ?");
			pdstm.setString(1, path);
			rs = pdstm.executeQuery();

			// count(*) returns exactly one row, so the loop assigns once.
			while(rs.next()) {
				count = rs.getLong(1);
			}

			// close the own resource
			rs.close();
			rs = null;
			pdstm.close();
			pdstm = null;

			return count;
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
			return count;
		}
		finally {
			try {
				// close the own resource
				if(rs != null) {
					rs.close();
				}

				if(pdstm != null) {
					pdstm.close();
				}
			}
			catch(Exception ex) {
			}

			getPool().releaseConnection(conn);
		}
	}

	/** Last modified time.
	 */
	public long lastModified() {
		Connection conn = null;
		PreparedStatement pdstm = null;
		ResultSet rs = null;
		// Stays 0 when the path has no timestamp row yet or the query fails.
		long lastModified = 0;

		try {
			conn = getPool().getConnection();
			pdstm = conn.prepareStatement(SQL_LASTMODIFIED);
			pdstm.setString(1, path);
			rs = pdstm.executeQuery();

			if(rs.next()) {
				lastModified = rs.getLong(1);
			}

			// close the own resource
			pdstm.close();
			pdstm = null;
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
		}
		finally {
			try {
				// close the own resource
				if(rs != null) {
					rs.close();
				}

				if(pdstm != null) {
					pdstm.close();
				}

				getPool().releaseConnection(conn);
			}
			catch(Exception ex) {
			}
		}

		return lastModified;
	}

	/** Get the script(a sql string) according to the storage type from
	*   a xml file
	*/
	private void getScriptFromNode(Element root) {
		// setUp and tearDown statements come from the element named by getType(). check is read
		// from the root, so it is shared by every type.
		Element rootElem = Tool.getChildNodeByTagName(root, getType());
		Element setUpElem = Tool.getChildNodeByTagName(rootElem, NODE_SETUP);
		NodeList setUpChildren = Tool.getChildNodesByTagName(setUpElem, NODE_STATEMENT);
		int setUplen = setUpChildren.getLength();
		ArrayList setUpLists = new ArrayList();

		for(int i = 0; i < setUplen; i++) {
			if(setUpChildren.item(i) instanceof Element) {
				// Statements keep their document order, which is the order setUp and tearDown run
				// them.
				setUpLists.add(i, Tool.getValue((Element) setUpChildren.item(i), true, true));
			}
		}

		sqlMap.put(NODE_SETUP, setUpLists);

		Element tearDownElem = Tool.getChildNodeByTagName(rootElem, NODE_TEARDOWN);
		NodeList tearDownChildren = Tool.getChildNodesByTagName(tearDownElem, NODE_STATEMENT);
		int tearDownlen = tearDownChildren.getLength();
		ArrayList tearDownLists = new ArrayList();

		for(int i = 0; i < tearDownlen; i++) {
			if(tearDownChildren.item(i) instanceof Element) {
				tearDownLists.add(i, Tool.getValue((Element) tearDownChildren.item(i), true, true));
			}
		}

		sqlMap.put(NODE_TEARDOWN, tearDownLists);

		Element checkElem = Tool.getChildNodeByTagName(root, NODE_CHECK);
		NodeList checkChildren = Tool.getChildNodesByTagName(checkElem, NODE_STATEMENT);
		int checklen = checkChildren.getLength();
		ArrayList checkLists = new ArrayList();

		for(int i = 0; i < checklen; i++) {
			if(checkChildren.item(i) instanceof Element) {
				checkLists.add(i, Tool.getValue((Element) checkChildren.item(i), true, true));
			}
		}

		sqlMap.put(NODE_CHECK, checkLists);
	}

	/** Set up the necessary storage objects.
	 */
	public void setUp() throws Exception {
		Connection conn = getPool().getConnection();

		// Checked before the try, so a null connection is never released.
		if(conn == null) {
			throw new Exception(Catalog.getCatalog().getString("Connection Failed"));
		}

		ArrayList lists = (ArrayList) sqlMap.get(NODE_SETUP);

		try {
			// All statements run on one connection and are committed once at the end. If any of
			// them fails, the work goes through rollback and the exception is rethrown.
			for(int i = 0; i < lists.size(); i++) {
				executeUpdate(conn, (String) lists.get(i));
			}

			conn.commit();
		}
		catch(Exception e1) {
			try {
				conn.rollback();
			}
			catch(Exception e2) {
			}

			throw e1;
		}
		finally {
			getPool().releaseConnection(conn);
		}
	}

	/** Clean up the used storage objects.
	 */
	public void tearDown() throws Exception {
		Connection conn = getPool().getConnection();

		if(conn == null) {
			throw new Exception(Catalog.getCatalog().getString("Connection Failed"));
		}

		ArrayList lists = (ArrayList) sqlMap.get(NODE_TEARDOWN);

		try {
			for(int i = 0; i < lists.size(); i++) {
				executeUpdate(conn, (String) lists.get(i));
			}

			conn.commit();
		}
		catch(Exception e1) {
			try {
				conn.rollback();
			}
			catch(Exception e2) {
			}

			throw e1;
		}
		finally {
			getPool().releaseConnection(conn);
		}
	}

	/** Check if the storage is valid to use.
	 * @return true if function ok, false otherwise
	 */
	public boolean isAvailable() {
		Connection conn = getPool().getConnection();

		try {
			if(conn == null) {
				return false;
			}

			ArrayList lists = (ArrayList) sqlMap.get(NODE_CHECK);

			// Discards any uncommitted work left on the connection before the probe query runs.
			conn.rollback();
			// Only the first check statement is used. A missing list, a query error or a null
			// connection all make the result false.
			executeQuery(conn, (String) lists.get(0));

			return true;
		}
		catch(Exception ex) {
			return false;
		}
		finally {
			getPool().releaseConnection(conn);
		}
	}

	/** Execute a sql to update the DB.
	 * @param conn Database connection.
	 * @param sql a string of a sql statement.
	 */
	protected void executeUpdate(Connection conn, String sql) throws Exception {
		PreparedStatement stmt = conn.prepareStatement(sql);

		try {
			stmt.executeUpdate();
		}
		finally {
			stmt.close();
		}
	}

	/** Execute a sql to query DB.
	 * @param conn Database connection.
	 * @param sql a string of a sql statement.
	 */
	protected void executeQuery(Connection conn, String sql) throws Exception {
		Statement stmt = conn.createStatement();

		try {
			// The result set is discarded. Only whether the query runs without error matters.
			stmt.executeQuery(sql);
		}
		finally {
			stmt.close();
		}
	}

	/** Record last modified time for this path.
	 */
	protected void recordLastModified(Connection conn) {
		PreparedStatement pdstm = null;

		try {
			// Delete then insert keeps at most one timestamp row per path.
			pdstm = conn.prepareStatement(
				"delete from indexStorageLastModified where path = ?");
			pdstm.setString(1, path);
			pdstm.executeUpdate();

			// close the own resource
			pdstm.close();
			pdstm = null;

			pdstm = conn.prepareStatement(
				"insert into indexStorageLastModified(path, lastModified) values (?, ?)");
			pdstm.setString(1, path);
			// Stored as epoch milliseconds, which is the value lastModified() returns.
			pdstm.setLong(2, System.currentTimeMillis());
			pdstm.executeUpdate();

			// close the own resource
			pdstm.close();
			pdstm = null;

			// Commits the caller's whole transaction, not just the timestamp. On failure, rollback
			// undoes the caller's pending changes too, and the error is logged and rethrown.
			conn.commit();
		}
		catch(Exception ex) {
			try {
				conn.rollback();
			}
			catch(Exception e1) {
			}

			ReportLog.print(ex, ReportLog.ERROR);
			throw new RuntimeException(ex);
		}
		finally {
			try {
				if(pdstm != null) {
					pdstm.close();
				}
			}
			catch(Exception e) {
			}
		}
	}

	/** Shutdown
	 */
	public boolean close() {
		return true;
	}

	/** Init.
	 */
	protected void init() {
		pool = DBConnectionPool.getDBConnectionPool();
	}

	/** Get the connection pool.
	 */
	protected DBConnectionPool getPool() {
		return pool;
	}

	/**
	 * SQL_CHECK selects content, so it serves both get() and the existence test in put().
	 */
	protected static String SQL_CHECK = "select content from indexStorage where path = ? and objectKey = ?";
	protected static String SQL_UPDATE = "update indexStorage set content = ? where path = ? and objectKey = ?";
	protected static String SQL_INSERT = "insert into indexStorage(path, objectKey, content) VALUES(?, ?, ?)";

	private static String DB_SPACE_SCHEMA = "DBIndexedStorageSchema.xml";
	private static String NODE_SETUP = "setUp";
	private static String NODE_TEARDOWN = "tearDown";
	private static String NODE_CHECK = "check";
	private static String NODE_STATEMENT = "statement";

	private static final String SQL_COUNT = "select count(*) from indexStorage where path = ?";
	private static final String SQL_DELETE = "delete from indexStorage where path = ? and objectKey = ?";
	private static final String SQL_CONTAINS = "select objectKey from indexStorage where path = ? and objectKey = ?";
	private static final String SQL_RENAME = "update indexStorage set objectKey = ? where path = ? and objectKey = ?";
	private static final String SQL_DELETE_ALL = "delete from indexStorage where path = ?";
	private static final String SQL_DELETE_SPECIFIC = "delete from indexStorage where path = ? and objectKey = ?";
	private static final String SQL_LASTMODIFIED = "select lastModified from indexStorageLastModified where path = ?";

	protected String path = null;
	protected DBConnectionPool pool = null;

	/**
	 * Keyed by the node names setUp, tearDown and check. Each value is a list of SQL strings.
	 */
	private HashMap sqlMap = new HashMap();
	private boolean inited = false;
}
