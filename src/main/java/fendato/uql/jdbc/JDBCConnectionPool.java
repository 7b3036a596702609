package fendato.uql.jdbc;

import fendato.report.ReportLog;
import fendato.uql.XDataSource;
import fendato.uql.jdbc.util.JDBCUtil;
import fendato.uql.jdbc.util.SQLTypes;
import fendato.util.GroupedThread;

import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * JDBCConnectionPool manages the creation and disposal of JDBC connections.
 *
 * @see MiniPool
 */
public class JDBCConnectionPool implements ConnectionPool
{
   /**
    * Construct a connection pool.
    *
    * @param min the minimal number of connections in the pool.
    * @param max the maximum number of connections to create.
    */
   public JDBCConnectionPool (int min, int max) {
      size = min;
      maxsize = max;
   }

   /**
    * Get a connection from the pool.
    */
   public Connection getConnection(XDataSource ds, Principal user)
   {
      // Only JDBC data sources are pooled; a null or non-JDBC source yields null.
      if(ds == null || !XDataSource.JDBC.equals(ds.getType()))
         return null;

      MiniPool mpool = getMiniPool(ds);
      return mpool == null ? null : mpool.getConnection();
   }

   private MiniPool getMiniPool(XDataSource ds) {
      synchronized(poolMap) {
         // Pools are created under the map lock, so two callers cannot build separate pools for
         // the same data source.
         MiniPool mpool = (MiniPool) poolMap.get(ds);

         if(mpool == null) {
            try {
               JDBCDataSource jdbcds = (JDBCDataSource) ds.clone();

               // load the JDBC driver class

               try {
                  // A missing driver is only logged; the pool is still built and its connection
                  // attempts fail later.
                  Class.forName(jdbcds.getDriver());
               }
               catch(ClassNotFoundException cnfExc) {
                  ReportLog.print(classNotFound + jdbcds.getDriver(), ReportLog.ERROR);
               }

               mpool = new MiniPool(jdbcds);
               poolMap.put(jdbcds, mpool);
            }
            catch(Exception exc) {
               // Nothing is cached on failure, so null is returned and the next request tries
               // again.
               ReportLog.print(initFail + ds.getName(), ReportLog.ERROR);
            }
         }

         return mpool;
      }
   }

   /**
    * Close a connection. (Actually, the connection is returned to the pool for
    * reuse.)
    * @param ds the data source to release connection.
    * @param conn the underlying connection to release.
    */
   public void releaseConnection(XDataSource ds, Connection conn) {
      if(conn == null) {
         return;
      }

      synchronized(poolMap) {
         MiniPool mpool = (MiniPool) poolMap.get(ds);
         boolean released = false;

         // No pool exists for this source, for example after clearConnections cleared the map.
         if(mpool == null) {
            ReportLog.print("Internal error: connection pool lost for " +
               ds.getName(), ReportLog.ERROR);
         }
         else {
            released = mpool.releaseConnection(conn);
         }

         // A connection no holder claims is closed here so it is not left open.
         if(!released) {
            try {
               conn.close();
            }
            catch(Exception ex) {
            }
         }
      }
   }

   /**
    * Create a new connection from scratch.
    *
    * @param jdbcds the connection data source pool information.
    */
   public static Connection createConnection0(JDBCDataSource jdbcds) {
      Connection con = null;
      String url = jdbcds.getURL();
      String user = jdbcds.isRequireLogin() ? jdbcds.getUser() : null;
      String pass = jdbcds.isRequireLogin() ? jdbcds.getPassword() : null;

      try {
         Properties props = new Properties();

         // An empty user or password is left out of the properties rather than sent as an empty
         // value.
         if(user != null && user.length() > 0) {
            props.put("user", user);
         }

         if(pass != null && pass.length() > 0) {
            props.put("password", pass);
         }

         if(jdbcds.getDatabaseType() == JDBCDataSource.JDBC_INFORMIX) {
            props.put("DELIMIDENT", "Y");
         }
         else if(jdbcds.getDatabaseType() == JDBCDataSource.JDBC_SQLSERVER) {
            String version = JDBCUtil.getSQLServerVersion(jdbcds);

            if(version != null && version.endsWith("2000")) {
               props.put("SelectMethod", "Cursor");
            }
         }
         // for embedded derby databases, point the temp directory and the
         // derby.log error file at a writable directory
         else if(jdbcds.getDatabaseType() == JDBCDataSource.JDBC_DERBY) {
            if(url.indexOf(":jar:") >= 0 || url.indexOf(":classpath:") >= 0) {
               String dir = System.getProperty("java.io.tmpdir", ".");
               props.put("derby.storage.tempDirectory", dir);
               props.put("derby.stream.error.file", dir + "/derby.log");
            }
         }

         con = DriverManager.getConnection(url, props);

         // A negative isolation level leaves the driver default in place.
         if(jdbcds.getTransactionIsolation() >= 0) {
            con.setTransactionIsolation(jdbcds.getTransactionIsolation());
         }

         // set default catalog
         String defDatabase = jdbcds.getDefaultDatabase();

         if(defDatabase != null && defDatabase.length() > 0) {
            try {
               con.setCatalog(defDatabase);
            }
            catch(Exception exc) {
               // ignore wrong default database
            }
         }

         try {
            // Pooled connections run with auto-commit off; if the driver refuses, this is logged
            // and the connection is still returned.
            con.setAutoCommit(false);
         }
         catch(Exception e) {
            ReportLog.print(e, ReportLog.TRACE);
         }
      }
      catch(Exception e) {
         // Null is returned when the driver cannot open the connection.
         ReportLog.print(connectionError + jdbcds.getName(), ReportLog.ERROR);
         ReportLog.print(e, ReportLog.ERROR);
      }

      return con;
   }

   /**
    * Close all the opening connections.
    */
   public void clearConnections() {
      synchronized(poolMap) {
         // Each pool force-closes and removes every holder, so connections still in use are no
         // longer found on release and get closed by releaseConnection instead.
         for(Enumeration enu = poolMap.keys(); enu.hasMoreElements();) {
            Object ds =  enu.nextElement();
            MiniPool mpool = (MiniPool) poolMap.get(ds);

            if(mpool == null) {
               ReportLog.print("Internal error: connection pool lost for " +
                  ds, ReportLog.ERROR);
            }
            else {
               mpool.clearConnections();
            }
         }

         // clear the pool to release the old data sources
         poolMap.clear();
      }
   }

   /**
    * This internal class handles connections.
    *
    * @see JDBCConnectionPool
    */
   class MiniPool {
      /**
       * Construct a new pool.
       *
       * @param xds the data source pool information.
       */
      public MiniPool(JDBCDataSource xds) {
         // maxcursor is how many callers may share one connection at once. The first connection is
         // made on the calling thread; the rest of the minimum are made in the background.
         this.xds = xds;
         this.maxcursor = xds.getMaxCursor();

         // create the first connection
         createConnection();

         // create the remaining minimal connections in a separate thread
         new ConnectionInitializor().start();
      }

      /**
       * Create a new connection and add it to the pool.
       */
      private boolean createConnection() {
         // notifyAll runs even on failure so waiting getConnection callers recheck.
         synchronized(connections) {
            Connection con = createConnection0(xds);

            if(con != null) {
               connections.add(new ConnectionHolder(con));
            }

            connections.notifyAll();
            return con != null;
         }
      }

      /**
       * Get a connection from this pool.
       *
       * @return the obtained connection.
       */
      public Connection getConnection() {
         Connection conn = null;
         boolean found = false;

         // Loops until a connection is handed out. semaphore counts holders at their cursor limit,
         // so semaphore < csize means at least one holder has a free cursor. If the search only
         // meets invalid holders, it loops again.
         do {
            synchronized(connections) {
               int csize = connections.size();

               // any connection with a free cursor left?
               if(semaphore < csize) {
                  conn = searchAndUseConnection();

                  // got a connection?
                  if(conn != null) {
                     lastGC = System.currentTimeMillis();
                     found = true;
                  }
               }
               else {
                  // still have room to grow the pool?
                  if(csize < maxsize) {
                     // create new connections and add it to the pool
                     found = true;
                     // found is set before creation, so a failed create returns null instead of
                     // retrying.
                     lastGC = System.currentTimeMillis();
                     conn = createAndUseConnection();
                  }
                  else {
                     // wait for ten seconds to check again
                     try {
                        // wait releases the lock so releases can free a cursor meanwhile; the
                        // timeout rechecks even without a notify.
                        connections.wait(10000);
                     }
                     catch(InterruptedException e) {
                        // keep the interrupt status and stop waiting without a connection
                        Thread.currentThread().interrupt();
                        found = true;
                     }
                  }
               }

               // wake up waiting threads so they reexamine their wait
               // condition

               connections.notifyAll();
            }

            // lastGC resets on every hand-out, so gc runs only after a caller has gone more than
            // TIME_GC (60 s) without a connection.
            if(System.currentTimeMillis() - lastGC  > TIME_GC) {
               System.gc();
               lastGC = System.currentTimeMillis();
            }
         }
         while(!found);

         return conn;
      }

      private Connection createAndUseConnection() {
         Connection con = null;

         synchronized(connections) {
            con = createConnection0(xds);

            if(con != null) {
               ConnectionHolder ch = new ConnectionHolder(con);
               connections.add(0, ch); // add at head
               con = ch.useConnection(xds);
            }

            connections.notifyAll();
         }

         return con;
      }

      private Connection searchAndUseConnection() {
         synchronized(connections) {
            Connection conn = null;

            // get last conn from previous call so we can spread the
            // load evenly among all connections in the pool

            if(lastConn <= 0 || lastConn > connections.size()) {
               // lastConn is an outer-class field, so all pools share this round-robin position;
               // an out-of-range value restarts at the list size.
               lastConn = connections.size();
            }

            for(int tries = 1, csize = connections.size();
               tries < csize + 1; tries ++, csize = connections.size())
            {
               // With three holders and lastConn 0, lastConn becomes 3 and tries 1..3 give indexes
               // 1, 2, 0. csize is reread each pass because useConnection may remove an invalid
               // holder.
               int index = (lastConn + tries) % csize;

               ConnectionHolder ch =
                  (ConnectionHolder) connections.get(index);

               // find a valid connection, use it

               if((conn = ch.useConnection(xds)) != null) {
                  lastConn = index;
                  break;
               }
            }

            connections.notifyAll();
            return conn;
         }
      }

      /**
       * Release the connection in the pool. The connection is kept for reuse
       * unless it has become invalid.
       *
       * @param conn the specified connection to be released/unused.
       */
      public boolean releaseConnection(Connection conn) {
         synchronized(connections) {
            boolean found = false;

            // Searches backwards and stops at the first holder that owns conn.
            for(int i = connections.size() - 1; i >= 0 && !found; i--) {
               ConnectionHolder ch = (ConnectionHolder) connections.get(i);

               if (ch.releaseConnection(conn)) {
                  found = true;
               }
            }

            connections.notifyAll();
            return found;
         }
      }

      /**
       * Close all opening connections in this pool.
       */
      public void clearConnections() {
         synchronized(connections) {
            // Walks backwards because closing removes the holder at i from the list.
            for(int i = connections.size() - 1; i >= 0; i--) {
               ConnectionHolder ch = (ConnectionHolder) connections.get(i);
               ch.clearConnection();
            }

            connections.notifyAll();
         }
      }

      /**
       * Fills the pool up to size, 500 ms apart, giving up after three failed attempts. The
       * connections lock is held throughout, sleeps included, so getConnection callers block until
       * it finishes.
       */
      class ConnectionInitializor extends GroupedThread {
         ConnectionInitializor() {
            // keep at low priority
            setPriority(MIN_PRIORITY);
         }

         @Override
         public void run() {
            int failcnt = 0;

            synchronized(connections) {
               for(int cnt = size - connections.size();
                  cnt > 0 && failcnt < 3;
                  cnt = size - connections.size())
               {
                  // sleeping in a synchronized block is rather bad, but
                  // a bit easier to implement
                  try {
                     Thread.sleep(500);
                  }
                  catch(InterruptedException e) {
                     // don't mind
                  }

                  if(!createConnection()) {
                     failcnt ++;
                  }
               }

               connections.notifyAll();

               if(failcnt >= 3) {
                  ReportLog.print("Fail to create connections: " + xds.getName(), ReportLog.ERROR);
               }
            }
         }
      }

      /**
       * Wraps one connection; openCursors counts its current users, up to maxcursor.
       */
      class ConnectionHolder
      {
         ConnectionHolder(Connection conn) {
            this.conn = conn;
         }

         /**
          * Use this connection for the request provided it is valid.
          */
         synchronized Connection useConnection(JDBCDataSource xds) {
            Connection conn = null;

            if(openCursors < maxcursor) {
               if(!isValidConnection(xds)) {
                  // An invalid holder is removed only when no users remain; otherwise it stays
                  // until its last release, and it is never handed out again because valid stays
                  // false.
                  closeConnection(valid ? false : openCursors <= 0);
               }
               else {
                  conn = openConnection();
               }
            }

            return conn;
         }

         /**
          * Open connection has been requested.
          */
         synchronized Connection openConnection() {
            synchronized(connections) {
               openCursors ++;

               // With maxcursor 2, the second open marks the holder full and raises semaphore; the
               // first release after that lowers it.
               if(openCursors >= maxcursor) {
                  semaphore++;
               }

               connections.notifyAll();

               return conn;
            }
         }

         /**
          * Check if a connection needs to be closed and close it.
          */
         synchronized boolean releaseConnection(Connection conn) {
            boolean found = false;
            // bookkeeping of the number of open cursors
            if(conn == this.conn && this.conn != null) {
               found = true;
               synchronized(connections) {
                  if(openCursors != 0) {
                     openCursors--;

                     // Only the drop from full to one below full frees a slot, matching the
                     // increment in openConnection.
                     if(openCursors == (maxcursor - 1)) {
                        semaphore--;
                     }
                  }

                  // While valid is true this never removes the holder; an invalid one goes once
                  // its count reaches zero.
                  closeConnection(valid ? false : openCursors <= 0);
                  connections.notifyAll();
               }
            }

            return found;
         }

         synchronized void clearConnection() {
            closeConnection(true);
         }

         /**
          * Roll back or close the internal connection, removing this holder
          * from the pool when forced.
          */
         private synchronized void closeConnection(boolean force) {
            // roll back connections that allow only a single cursor
            if(maxcursor == 1) {
               // With one user per connection, every release rolls back uncommitted work, since
               // auto-commit is turned off at creation.
               try {
                  conn.rollback();
               }
               catch (Exception ex) {
               }
            }

            if(force) {
               synchronized(connections) {
                  try {
                     conn.close();
                  }
                  catch (Exception e){
                     ReportLog.print(e, ReportLog.WARNING);
                  }

                  // After removal, later releases of this connection are not found, so the outer
                  // pool closes them.
                  connections.remove(this);
                  connections.notifyAll();
               }
            }
         }

         /**
          * Check if a pooled connection is good for use.
          */
         private synchronized boolean isValidConnection(JDBCDataSource xds) {
            // Validity is rechecked only while true; once a check fails the holder stays invalid.
            if(valid) {
               valid = SQLTypes.getSQLTypes(xds).isConnectionValid(conn);
            }

            return valid;
         }

         private Connection conn = null;
         private int openCursors = 0;
         private boolean valid = true;
      }

      /**
       * Number of holders whose openCursors has reached maxcursor.
       */
      private int semaphore = 0;
      private int maxcursor = 0;
      private JDBCDataSource xds;
      private ArrayList connections = new ArrayList();
      private long lastGC = 0;
   }

   static String connectionError =
         "Connection Pool failed to create a new connection for: ";
   static String classNotFound = "Class not found: ";
   static String initFail = "Fail to init pools for: ";
   static String cursorStateError = "Incorrect cursor state for: ";

   private Hashtable poolMap = new Hashtable();
   /**
    * size is the minimum and maxsize the cap on connections for each data source's pool, not
    * across all pools.
    */
   private int size = 0;
   private int maxsize = 15;
   private int lastConn = 0; // for load balancing

   private static final int TIME_GC = 60000;
}
