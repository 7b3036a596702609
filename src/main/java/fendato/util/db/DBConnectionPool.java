package fendato.util.db;

import fendato.report.ReportLog;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.Tool;
import fendato.util.XConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

// This class maintains a database connection pool.
// It is thread safe.
// Connections that stay idle in the pool too long are closed.
public abstract class DBConnectionPool {
	/**
	 * Initlizes context connection for current thread.
	 * While it exists, getConnection() returns it for this thread.<br>
	 * @return true if context connection for current thread has been created.
	 */
	public final boolean initContextConnection() {
		// Returns true only when this call created the connection. That caller should later call
		// distroyContextConnection().
		Thread thread = Thread.currentThread();

		if(xconmap.get(thread) == null) {
			Connection con = getConnection0();

			if(con == null) {
				return false;
			}

			XConnection xcon = new XConnection(con);
			xconmap.put(thread, xcon);

			return true;
		}

		return false;
	}

	/**
	 * Distroy and release context connection for current thread.
	 * @see #initContextConnection
	 */
	public final void distroyContextConnection() {
		distroyContextConnection0(Thread.currentThread());
	}

	private final void distroyContextConnection0(Thread thread) {
		XConnection xcon = (XConnection) xconmap.remove(thread);

		if(xcon == null) {
			return;
		}

		// The raw connection is released, not the wrapper, because releaseConnection() ignores
		// XConnection instances.
		xcon.clear();
		Connection con = xcon.getConnection();

		releaseConnection(con);
	}

	public final Connection getConnection() {
		Thread thread = Thread.currentThread();
		XConnection xcon = (XConnection) xconmap.get(thread);

		return (xcon != null) ? xcon : getConnection0();
	}

	/**
	 * Context connections are returned only by distroyContextConnection(). That lets code using
	 * getConnection() always call this safely.
	 */
	public final void releaseConnection(Connection con) {
		if(!(con instanceof XConnection)) {
			releaseConnection0(con);
		}
	}

	/**
	 * Each thread's context connection is returned to the pool first, so dispose0() then closes it
	 * with the idle ones.
	 */
	public final void dispose() {
		// iterate over a copy, the map is modified while destroying
		for(Iterator itr = new ArrayList(xconmap.keySet()).iterator(); itr.hasNext();) {
			Thread thread = (Thread) itr.next();
			distroyContextConnection0(thread);
		}

		xconmap.clear();
		dispose0();
	}

	/**
	 * Returns a connection from database, no context connnection for thread.
	 */
	protected abstract Connection getConnection0();

	/**
	 * Releases a connection to database, no context connnection for thread.
	 */
	protected abstract void releaseConnection0(Connection con);

	/**
	 * Dispose pool and all context connection created from this pool.
	 */
	protected abstract void dispose0();

	/**
	 * Closes all idle connections in the pool.
	 */
	public abstract void clear();

	private static class DefaultDBConnectionPool extends DBConnectionPool {
		private DefaultDBConnectionPool() {
			// The pool size comes from the "database.size" system property, default 5, replacing
			// the field's 3. Non-numeric text throws here.
			size = Integer.parseInt(System.getProperty("database.size", "5"));
			pool = new LinkedList();

			// A daemon timer, so it never keeps the JVM alive. The first eviction runs after 15
			// minutes, then every 15 minutes.
			evictTimer = new Timer(true);

			TimerTask task = new TimerTask() {
				public void run() {
					evict();
				}
			};
			evictTimer.schedule(task, evictDelay, evictDelay);
		}

		protected void dispose0() {
			evictTimer.cancel();

			synchronized(pool) {
				for(int i = pool.size() - 1; i >= 0; i--) {
					// Entries stay in the list after closing. getConnection0() drops them when
					// their rollback fails.
					closeConnection(((ObjectTimestampPair) pool.get(i)).value);
				}
			}

			// used counts connections handed out and not yet released. They are only reported
			// here, not closed.
			if(used > 0) {
				ReportLog.print(used +
					" connections are not released when dispose pool!", ReportLog.WARNING);
			}
		}

		public void clear() {
			synchronized(pool) {
				for(int i = pool.size() - 1; i >= 0; i--) {
					closeConnection(((ObjectTimestampPair) pool.get(i)).value);
				}
			}

			if(used > 0) {
				ReportLog.print(used +
					" connections are not released when dispose pool!", ReportLog.WARNING);
			}
		}

		/**
		 * Takes the oldest idle connection first, since releases append to the end. Callers wait
		 * only when the pool is empty and used exceeds size. With size 5 and 5 in use, a sixth is
		 * still created.
		 */
		protected Connection getConnection0() {
			synchronized(pool) {
				while(true) {
                            		ObjectTimestampPair pair = null;

					try{
						pair = (ObjectTimestampPair) pool.removeFirst();
					}
					catch(NoSuchElementException exc) {
						if(used + pool.size() > size) {
							try{
								// Waiting releases the pool lock; releaseConnection0() wakes
								// waiters. Interrupts are swallowed and the loop retries.
								pool.wait(); // wait for a connection release by other thread.
 							} catch(InterruptedException e) {}

						continue;
					  }
					}

                   if(pair == null) {
						Connection con = createConnection();

						if(con == null) {
                           // Null means the URL is empty, the 15-second back-off is active, or the
                           // driver failed. Callers must handle null.
                           return null;
						}

						pair = new ObjectTimestampPair(con);
                   }

                   // The rollback both tests the connection and discards leftover work. A failing
                   // connection is dropped without touching used.
                   try {
					// try a rollback on this connection.
					// if exception occurs, this connection is bad.
                    	pair.value.rollback();
					}
					catch(Exception rollback_ex) {
						try {
							pair.value.close(); //close a bad connection.
						}
						catch(Exception close_ex) {}

                      continue;
					}

					used++;

                    return pair.value;
				}
			}
		}

		protected void releaseConnection0(Connection con) {
			synchronized(pool) {
				boolean present = false;

				for(Iterator itr = pool.iterator(); itr.hasNext();) {
					if(((ObjectTimestampPair) itr.next()).value == con) {
						present = true;
						break;
					}
				}

				// Releasing a connection already in the pool is ignored, so a double release
				// neither lowers used twice nor adds a duplicate entry.
				if(!present) { //makes sure it isn't already present
					used--;

					pool.addLast(new ObjectTimestampPair(con));
					pool.notifyAll();
				}
			}
		}

		private class ObjectTimestampPair implements Comparable {
			ObjectTimestampPair(Connection con) {
				this(con, System.currentTimeMillis());
			}

			ObjectTimestampPair(Connection con, long tstamp) {
				value = con;
				ts = tstamp;
			}

			public int compareTo(Object obj) {// This method compares this <code>ObjectTimestampPair</code> with the specified object for order.
				return (int) (ts - ((ObjectTimestampPair)obj).ts);
			}

            private Connection value;
			private long ts;
		}

		private Connection createConnection() {
            // After a failed attempt, no new connection is tried until nmoment.
            if(System.currentTimeMillis() < nmoment) {
               return null;
            }

            Connection con = null;

   		try{
        		String db = getDBConfig().getDatabase(); //define the target dbms
                String driver = getDBConfig().getDriver();
        		String dburl = getDBConfig().getURL();
        		String defaultDB = getDBConfig().getDefaultDB(); //define the default dbname

            if(dburl == null || dburl.length() == 0) {
               return null;
            }

            if(!defaultDB.equals("")) { //if a default database is specified
               dburl += ";databaseName=" + defaultDB;
            }

        		if(db.equalsIgnoreCase("SQLServer")) {
         			dburl += ";SelectMethod=cursor"; //specific for SQLServer
        		}

				String user = getDBConfig().getUser();
                // An empty user or password is passed as null.
                String actualUser = ("".equals(user)) ? null : user;
				String passwd = Tool.unhashPassword(getDBConfig().getPassword());
                String actualPasswd = ("".equals(passwd)) ?
                                      null : passwd;

        		Class.forName(driver);

                con = DriverManager.getConnection(dburl, actualUser, actualPasswd);
				con.setAutoCommit(false);

				int level = con.TRANSACTION_READ_COMMITTED;
				String isoLevel =  getDBConfig().getIsolationLevel();
				isoLevel = isoLevel.trim();

				if( DBConfig.LEVELS[0].equals(isoLevel) ) {
					level = con.TRANSACTION_READ_UNCOMMITTED;
				}  else if( DBConfig.LEVELS[2].equals(isoLevel) ) {
					level = con.TRANSACTION_REPEATABLE_READ;
				} else if( DBConfig.LEVELS[3].equals(isoLevel) ) {
					level = con.TRANSACTION_SERIALIZABLE;
				}

				con.setTransactionIsolation(level);
	      }
   		catch(Exception exc) {
				ReportLog.print(exc, ReportLog.ERROR);
            // don't retry connecting for 15 seconds
            nmoment = System.currentTimeMillis() + 15 * 1000;

            if(con != null) {
               try {
                  con.close();
               }
               catch(Exception close_ex) {}

               con = null;
            }
			}

            return con;
		}

		/**
		 * Rolling back first discards uncommitted work. Close is retried if the rollback fails.
		 */
		private void closeConnection(Connection con) {
			try {
				con.rollback();
				con.close();
			}
			catch(Exception exc) {
				ReportLog.print(exc, ReportLog.ERROR);

				try {
					con.close();
				}
				catch(Exception exc2) {
					// ignored
				}
			}
		}

		/**
		 * Resolved with the KeyRing key current on the first call, then reused.
		 */
		private DBConfig getDBConfig() {
			if(config == null) {
				config = DBConfig.getDBConfig();
			}

			return config;
		}

		/**
		 * Each run visits up to pool.size() entries backward, starting where the last run stopped
		 * and wrapping to the end. It closes those idle longer than idleMax, which is 30 minutes.
		 */
		private void evict() { // evict the connections that idle too long.
			synchronized(pool) {
				if(pool.isEmpty()) {
					return;
				}

				ListIterator itr = null;

		  		if(evictLastIndex < 0 || evictLastIndex > pool.size()) {
					itr = pool.listIterator(pool.size());
				}
				else {
					itr = pool.listIterator(evictLastIndex);
				}

				for(int i = 0; i < pool.size(); i++) {
					if(!itr.hasPrevious()) { // start from the last element
						itr = pool.listIterator(pool.size());
					}

		  			ObjectTimestampPair pair = (ObjectTimestampPair) itr.previous();

					if(System.currentTimeMillis() - pair.ts > idleMax) {
						closeConnection(pair.value);
						itr.remove();
					}
				}

				evictLastIndex = itr.previousIndex(); // last visited postion
			}
		}

		private int evictDelay = 15 * 60 * 1000; //15 minutes
		private int idleMax = 30 * 60 * 1000; //30 minutes

		private Timer evictTimer;
		private LinkedList pool;
		private int used = 0;
		private int size = 3;
		private DBConfig config = null;
        private long nmoment = -1;
		private int evictLastIndex;
	}

	/**
	 * Gets a DBConnectionPool instance that controls the database resource for
	 * the current key on the KeyRing.
	 * @return db connection pool instance for the current key.
	 */
	public synchronized static DBConnectionPool getDBConnectionPool() {
		// There is one pool per key. A class named by "dataspace.pool.class" needs a public
		// no-argument constructor. If loading it fails, the default pool is used.
		ReportKey key = KeyRing.getKey();
		DBConnectionPool pool = (DBConnectionPool) pools.get(key);

		if(pool == null) {
			String poolcls = DBConfig.getDBConfig().get("dataspace.pool.class", null);

			if(poolcls != null) {
				try {
					pool = (DBConnectionPool) Class.forName(poolcls).newInstance();
				} catch(Throwable ex) {
					ReportLog.print(ex, ReportLog.ERROR);
				}
			}

			if(pool == null) {
				pool =new DefaultDBConnectionPool();
			}

			pools.put(key, pool);
		}

		return pool;
	}

	/**
	 * The next getDBConnectionPool() call for this key builds a new pool.
	 */
	public synchronized static void reset() {
		ReportKey key = KeyRing.getKey();
		DBConnectionPool pool = (DBConnectionPool) pools.remove(key);

		if(pool != null) {
			pool.dispose();
		}
	}

	private static Map pools = new HashMap();
	private Map xconmap = Collections.synchronizedMap(new HashMap());
}
