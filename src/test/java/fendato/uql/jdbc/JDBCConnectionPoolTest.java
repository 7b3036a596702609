/*
 * Checks that a thread waiting on a full pool gives up when interrupted: it returns null and keeps
 * its interrupt status.
 */
package fendato.uql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.time.Duration;
import org.junit.jupiter.api.Test;

/**
 * Connections of the pool on an embedded Derby database.
 */
public class JDBCConnectionPoolTest {
   @Test
   void interruptedWaitForAFullPoolEnds() throws Exception {
      JDBCDataSource ds = new JDBCDataSource();
      ds.setName("pool");
      ds.setURL("jdbc:derby:memory:uqlpool;create=true");
      ds.setDriver("org.apache.derby.iapi.jdbc.AutoloadedDriver");
      ds.setRequireLogin(false);
      JDBCConnectionPool pool = new JDBCConnectionPool(0, 1);
      Connection conn = pool.getConnection(ds, null);
      assertNotNull(conn);

      try {
         assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // The interrupt is set before the request, on the thread that
            // assertTimeoutPreemptively runs the lambda on, so the wait sees it at once; the
            // 30-second bound fails the test if the wait blocks instead.
            Thread.currentThread().interrupt();
            assertNull(pool.getConnection(ds, null));
            // Thread.interrupted also clears the flag, so that thread is not left interrupted.
            assertTrue(Thread.interrupted(), "the interrupt is kept");
         });
      }
      finally {
         // The held connection goes back before the pool is cleared.
         pool.releaseConnection(ds, conn);
         pool.clearConnections();
      }
   }
}
