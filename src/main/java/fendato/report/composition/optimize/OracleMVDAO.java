/*
 * Manages materialized views in an Oracle database through plain JDBC statements: createMV0
 * creates a view and then computes its statistics, disposeMV0 drops it by its quoted name, and
 * reload0 gathers the names of existing views into the inherited mvs. Each operation gets a
 * connection from the base class and, in a finally block, closes its statement and releases that
 * connection.
 */
package fendato.report.composition.optimize;

import fendato.sree.SreeLog;
import fendato.uql.jdbc.JDBCDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Oracle specific materialized view dao.
 */
public class OracleMVDAO extends MVDAO {
   protected OracleMVDAO(JDBCDataSource dsource) {
      super(dsource);
   }

   @Override
   protected void createMV0(MaterializedView view) throws Exception {
      createMV(view, false);
   }

   /**
    * noimmediate forces ON DEMAND refresh; it is true only on the retry after ORA-12054, so the
    * method recurses at most once.
    */
   private void createMV(MaterializedView view, boolean noimmediate) throws Exception {
      boolean refreshImmediate = isRefreshImmediately();
 
      // The name is double-quoted, so Oracle keeps its exact case instead of folding it to upper
      // case.
      String sql = "CREATE MATERIALIZED VIEW " + "\"" + view.getName() + "\"" + //$NON-NLS-1$ //$NON-NLS-2$
                   " BUILD IMMEDIATE" +                                         //$NON-NLS-1$
                   " REFRESH FORCE WITH ROWID";                                 //$NON-NLS-1$

      if(refreshImmediate && !noimmediate) {
         sql += " ON COMMIT"; //$NON-NLS-1$
      }
      else {
         sql += " ON DEMAND"; //$NON-NLS-1$
      }

      sql += " ENABLE QUERY REWRITE AS " + view.getPhysicalStatement(); //$NON-NLS-1$

      Connection conn = null;
      Statement stmt= null;

      try {
         conn = getConnection();
         stmt = conn.createStatement();
         stmt.execute(sql);

         // analyze the table so the optimizer has statistics for costing
         String analyze = "ANALYZE TABLE " + "\"" + view.getName() + "\"" + //$NON-NLS-1$ //$NON-NLS-2$
                          " COMPUTE STATISTICS";             //$NON-NLS-1$
         stmt.execute(analyze);
         conn.commit();
      }
      catch(SQLException ex) {
         String message = ex.getMessage();

         // if the MV statement does not allow refresh on commit, the error
         // ORA-12054 is raised, and refresh on demand is used instead
         if(refreshImmediate && !noimmediate && message != null &&
            message.indexOf("ORA-12054:") >= 0) //$NON-NLS-1$
         {
            // The retry passes noimmediate as true, so an ORA-12054 from that attempt is not
            // caught again and propagates.
            createMV(view, true);
            return;
         }

         // Any other SQL error, and ORA-12054 on an ON DEMAND attempt, reaches the caller
         // unchanged.
         throw ex;
      }
      finally {
         closeStatemment(stmt);
         releaseConnection(conn);
      }
   }

   @Override
   protected void disposeMV0(MaterializedView view) throws Exception {
      String sql = "DROP MATERIALIZED VIEW " + "\"" + view.getName() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
      Connection conn = null;
      Statement stmt= null;

      try {
         conn = getConnection();
         stmt = conn.createStatement();
         stmt.execute(sql);
         conn.commit();
      }
      finally {
         closeStatemment(stmt);
         releaseConnection(conn);
      }
   }

   @Override
   protected void reload0() {
      String sql = "SELECT table_name FROM ALL_TABLES"; //$NON-NLS-1$
      Connection conn = null;
      Statement stmt = null;
      ResultSet rs = null;

      try {
         conn = getConnection();
         stmt = conn.createStatement();
         rs = stmt.executeQuery(sql);

         while(rs.next()) {
            String tname = rs.getString("table_name"); //$NON-NLS-1$

            // The prefix check is case-sensitive against the name as stored in ALL_TABLES.
            if(tname.startsWith(MaterializedView.FENDATO_MV_PREFIX)) {
               mvs.add(tname);
            }
         }
      }
      catch(Exception ex) {
         // Failures are logged rather than thrown, so mvs keeps whatever names were added before
         // the error.
         SreeLog.print(ex, SreeLog.ERROR);
      }
      finally {
         closeStatemment(stmt);
         releaseConnection(conn);
      }
   }
}
