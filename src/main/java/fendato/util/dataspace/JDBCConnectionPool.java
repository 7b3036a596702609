package fendato.util.dataspace;

import fendato.report.ReportLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple pool of JDBC connections. Connections are created with
 * auto-commit disabled and the transaction isolation level set to
 * "TRANSACTION_READ_COMMITTED", which implies that a transaction must not
 * read uncommitted data.
 */
public class JDBCConnectionPool {
	/**
	 * Constructor of a JDBCConnectionPool.
	 * @param url, database URL.
	 * @param driver, JDBC driver class name.
	 * @param user, user name needed to connect to the database.
   	 * @param password, password needed to connect to the database.
	 * @param count, number of connection to be maintained by this pool.
	 */
	public JDBCConnectionPool(String url, String driver, String user,
		String password, int count)
	{
		this.url = url;
		this.driver = driver;
		this.user = user;
		this.password = password;
		this.size = count;
	}

    /**
     * Get an available connection.
     * @return an available Connection from the pool, or null if a new
     * connection could not be created.
     */
	public Connection getConnection() {
		// Takes the most recently released idle connection and checks it with rollback. Broken
		// ones are closed and dropped. At capacity it waits up to 100 ms per round with no overall
		// limit. Otherwise it creates a connection, parks it as idle, and the next round checks
		// and returns it.
		while(true) {
			synchronized(pool) {
				if(pool.size() > 0) {
					// get a connection
					Connection c = (Connection) pool.remove(pool.size() - 1);

					try {
						// see if it is good, even for an impossible error case,
						// e.g. for MS-Access db the rollback() makes no sense,
						// it does not support the Transaction
						c.rollback();
					}
					catch(Exception ex) {
						// bad connections may occur, because database server was
						// brought down. Close it properly and try again.
						try {
                         	c.close();
						}
                     	catch(Exception ex2) {
						}

						continue;
					}

					// used counts connections handed out. Idle plus used stays within size, and
					// dropped broken connections free their slot.
					used++;

					// return connection
					return c;
				}
				else if(pool.size() + used >= size) {
					try {
                        // wait at least 0.100 seconds to let other releases its connections
						pool.wait(100);
					}
					catch(InterruptedException ex) {
					}

					continue;
				}

				// generate a new connection
				Connection c = createConnection();

				if(c != null) {
					pool.add(c);
				}
				else {// !!! for errors, don't retry return null!
					// A failed creation returns null at once instead of waiting.
					return null;
				}
			}
		}
	}

	/**
     * Release a connection.
     * @param c, the connection to release.
     */
	public void releaseConnection(Connection c) {
		synchronized(pool) {
			// A connection that is already idle is ignored, so a double release does not lower
			// used twice.
			if(!pool.contains(c)) {
				used--;
				pool.add(c);
				pool.notifyAll();
			}
		}
	}

	/**
     * Dispose all connection.
     */
	public void dispose() {
		synchronized(pool) {
			for(int i = pool.size() - 1; i >= 0; i--) {
				Connection c = (Connection) pool.get(i);

				try {
					c.rollback();
					c.close();
				}
				catch(Exception ex) {
					ReportLog.print(ex, ReportLog.ERROR);
				}
			}
		}

		// Only idle connections are closed. Connections still handed out are only counted in the
		// log.
		if(used > 0) {
        	ReportLog.print(used + " connections are not released when dispose!",
				ReportLog.WARNING);
		}
	}

    /**
     * Create a connection.
     */
	private Connection createConnection() {
		Connection c = null;

		try {
			Class.forName(driver);
			c = DriverManager.getConnection(url, user, password);
			// Work must be committed explicitly. The rollback on checkout discards anything the
			// previous holder left uncommitted.
			c.setAutoCommit(false);
			c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
		}

		return c;
	}

	private List pool = new ArrayList();
	private int used = 0;
	private int size = 10;
	private String url = null;
	private String driver = null;
	private String user = null;
	private String password = null;
}
