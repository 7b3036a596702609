package fendato.uql.jdbc;

import fendato.uql.XDataSource;
import java.security.Principal;
import java.sql.Connection;

/**
 * A pool of database connections of the JDBC data sources.
 */
public interface ConnectionPool {
   /**
    * Get a connection to a data source for a user.
    */
   public Connection getConnection(XDataSource ds, Principal user);

   /**
    * Give a connection back to the pool.
    */
   public void releaseConnection(XDataSource ds, Connection conn);

   /**
    * Close all pooled connections.
    */
   public void clearConnections();
}
