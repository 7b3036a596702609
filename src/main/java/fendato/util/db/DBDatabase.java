package fendato.util.db;

import fendato.util.Tool;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * An instance of this class represents a database that is managed
 * locally (with URL jdbc:derby:...). It is lazily instantiated, i.e.,
 * it doesn't create the database until it is actually used.
 *
 **/
public class DBDatabase {
	protected DBDatabase() {
	}

  	public DBDatabase(String path) {
		this.path = path;
	}

  	protected void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public boolean exists() {
		return (path != null) ? (new File(path)).exists() : false;
	}

	/**
	 * Derby stores unquoted names in upper case, so a delimited name must match the stored case
	 * exactly. Embedded quotes are doubled.
	 */
	public void dropTable(String table) throws Exception {
		getStatement().execute("drop table \"" + quoteName(table) + "\"");
	}

	public void clearTable(String table) throws Exception {
		getStatement().execute("delete from \"" + quoteName(table) + "\"");
	}

	/**
	 * The match is exact and case-sensitive against the stored name.
	 */
	public boolean tableExists(String table) throws Exception {
		PreparedStatement pstmt = getConnection().prepareStatement(
			"select tablename from sys.systables where tablename = ?");
		pstmt.setString(1, table);
		ResultSet rs = pstmt.executeQuery();
		boolean result = rs.next();
		rs.close();
		pstmt.close();
		return result;
	}

	/**
	 * Get the names of all the tables in the database.
	 * @return a list of String objects representing the names of the tables.
	 */
  	public List getTables() throws Exception {
      	ResultSet rs = getStatement().executeQuery("select tablename from " +
												   "sys.systables where " +
												   "tabletype = 'T'");
    	List tables = new Vector();

    	while(rs.next()) {
    	  	tables.add(rs.getString(1));
    	}

		rs.close();
    	return tables;
  	}

  	/**
  	 * The name is a JDBC pattern, so "_" and "%" act as wildcards. Returns null when no column
  	 * matches.
  	 */
  	public DBTable getTable(String table) throws Exception {
		DBTable dbtable = new DBTable(table);
		DatabaseMetaData meta = getConnection().getMetaData();
		ResultSet rs = meta.getColumns(null, null, table, null);

		while(rs.next()) {
	  		String cname = rs.getString(4); // 'COLUMN_NAME'
	  		int type = rs.getInt(5); // 'DATA_TYPE'
	  		int datatypelen = rs.getInt(7); // 'COLUMN_SIZE'
	  		DBColumn column = new DBColumn(cname, DBType.getType(type,
				datatypelen));
	  		dbtable.addColumn(column);
		}

		rs.close();

		if(dbtable.getColumnCount() == 0) { // table not found
	  		return null;
		}

		return dbtable;
  	}

  	public ResultSet executeQuery(String qstr) throws Exception {
		return getStatement().executeQuery(qstr);
  	}

	/**
	 * Execute a query and return one value.
	 * @param qstr query string.
	 * @return object.
	 */
  	public Object executeQuery1(String qstr) throws Exception {
  		ResultSet rset = executeQuery(qstr);
		try {
  			return rset.next() ? rset.getObject(1) : null;
		}
		finally {
			rset.close();
		}
	}


  	/**
  	 * Opens one shared connection lazily. Autocommit is off, so changes persist only on commit,
  	 * which shutdown() does. A .jar path opens the database inside the jar, using a fresh
  	 * timestamped temp directory. create=true is added only when the path doesn't exist.
  	 */
  	public synchronized Connection getConnection() throws Exception {
		if(conn == null && path != null) {
			String conurl = "";
			Properties props = new Properties();

			if(path.endsWith(".jar")) {
				conurl = "jdbc:derby:jar:(" + path + ")" + getJarPath();
				String tmpdir =
					System.getProperty("java.io.tmpdir", ".") +
					File.separator + "derbydb" + System.currentTimeMillis();
				props.put("derby.storage.tempDirectory", tmpdir);
				props.put("derby.stream.error.file", tmpdir + "/derby.log");
			}
			else {
				conurl = "jdbc:derby:" + path;
	    
				if(!exists()) {
					conurl += ";create=true";
				}
			}

			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			conn = DriverManager.getConnection(conurl, props);
			conn.setAutoCommit(false);
		}

		return conn;
  	}

  	public String getJarPath(){
  		return jarpath;
  	}

  	public void setJarPath(String path){
  		this.jarpath = path;
  	}
	
	/**
	 * Derby reports a successful shutdown by throwing, so every exception here is expected and
	 * ignored, including the one thrown just after.
	 */
	public synchronized void shutdown() throws Exception {
		try {
			Statement statement = getStatement();

			if(statement != null) {
				statement.close();
			}
		}
		catch(Exception ex) {
			// ignore
		}

		stmt = null;

		try {
			Connection connection = getConnection();

			if(connection != null) {
				connection.commit();
				connection.close();
			}
		}
		catch(Exception ex) {
			// ignore
		}

		conn = null;

		try {
			String shuturl = path.endsWith(".jar")
				? "jdbc:derby:jar:(" + path + ")" + getJarPath()
				: "jdbc:derby:" + path;
			DriverManager.getConnection(shuturl + ";shutdown=true");
			// not reached
			throw new RuntimeException("Failed to shutdown database: " + path);
		} // shutdown throws exceptions
		catch(Exception ex) {
			// ignore
		}  // in an odd way
	}

	  	
	/**
	* Create a jar file that contains this database. It can be used to
	* replicate this database elsewhere.
	* @param output the output stream to write the data to.
	*/
  	public void createJar(OutputStream output) throws IOException {
		File dir = new File(path);
    	// it should exist
		if(!dir.exists()) {
	  		throw new IOException("Database directory doesn't exist: " + path);
		}

    	// it should be a directory
		if(!dir.isDirectory()) {
	  		throw new IOException("Database is not a local directory: " + path);
		}

		Tool.zipDirectory(path, output, // zip the directory
		  	false);
	}

  	public void printTable(String table) throws Exception {
		ResultSet rset = executeQuery("select * from " + table);
		ResultSetMetaData meta = rset.getMetaData();

		for(int i = 0; i < meta.getColumnCount(); i++) {
	  		System.err.print(meta.getColumnName(i + 1) + ",");
		}

		System.err.println();

		while(rset.next()) {
	  		for(int i = 0; i < meta.getColumnCount(); i++) {
				System.err.print(rset.getObject(i + 1) + ",");
	  		}

	  		System.err.println();
		}
  	}

  	/**
   	* Deletes this database.
   	*/
  	public void delete() throws IOException {
		Tool.deleteFile(new File(path));
  	}

	/**
	 * One Statement is reused. Running another query through it closes the previous ResultSet, so
	 * read each result fully first.
	 */
	protected synchronized Statement getStatement() throws Exception {
		if(stmt == null)
	  		stmt = getConnection().createStatement();

		return stmt;
  	}

	// escape double quotes for use inside a delimited identifier
	private static String quoteName(String name) {
		return name == null ? null : name.replace("\"", "\"\"");
	}

	private String path;
  	private Connection conn;
  	private String jarpath = "";

  	private Statement stmt;
}
