package fendato.common.dep;

import fendato.util.db.DBConnectionPool;

import java.sql.Connection;
import java.sql.Statement;

/**
 * XAssetDAO keeps the table of asset dependencies in the server's database:
 * the Enterprise Manager creates and clears it.
 */
public class XAssetDAO {
   /**
    * Get the asset dependency DAO.
    */
   public static XAssetDAO getXAssetDAO() {
      return new XAssetDAO();
   }

   /**
    * Create the table of asset dependencies.
    */
   public void setUp() throws Exception {
      execute("CREATE TABLE XASSET_DEPENDENCY (DEPENDING_TYPE VARCHAR(32), " +
         "DEPENDING_PATH VARCHAR(1024), DEPENDING_USER VARCHAR(255), " +
         "DEPENDED_TYPE VARCHAR(32), DEPENDED_PATH VARCHAR(1024), " +
         "DEPENDED_USER VARCHAR(255), DESCRIPTION VARCHAR(1024))");
   }

   /**
    * Drop the table of asset dependencies.
    */
   public void tearDown() throws Exception {
      execute("DROP TABLE XASSET_DEPENDENCY");
   }

   private void execute(String sql) throws Exception {
      DBConnectionPool pool = DBConnectionPool.getDBConnectionPool();
      Connection conn = pool.getConnection();

      if(conn == null) {
         throw new Exception("No connection to the database");
      }

      try(Statement stmt = conn.createStatement()) {
         stmt.executeUpdate(sql);

         if(!conn.getAutoCommit()) {
            conn.commit();
         }
      }
      finally {
         pool.releaseConnection(conn);
      }
   }
}
