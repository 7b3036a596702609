/*
 * Creates, drops and lists DB2 summary tables that back sub materialized views. Each method takes
 * a connection from MVDAO.getConnection and returns it in a finally block. createMV0 builds CREATE
 * TABLE ... AS (query) and fills it before committing, and reload0 loads the inherited mvs list
 * from the DB2 catalog.
 */
package fendato.report.composition.optimize;

import fendato.sree.SreeLog;
import fendato.uql.jdbc.JDBCDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * This class is used to create/maintain the DB2 sub materialized view.
 */
public class DB2MVDAO extends MVDAO {
   /**
    * Create a DB2MVDAO.
    */
   protected DB2MVDAO(JDBCDataSource xds) {
      super(xds);
   }

   /**
    * Create a sub materialized view.
    */
   protected void createMV0(MaterializedView mv) throws Exception {
      String createStatement = "CREATE TABLE " + mv.getName() +
         " AS (" + mv.getPhysicalStatement() + ")";
      // With DATA INITIALLY DEFERRED the new table starts empty, which is why REFRESH TABLE must
      // run after the create and before the commit.
      createStatement += " DATA INITIALLY DEFERRED";

      // isRefreshImmediately is true unless the viewsheet.optimize.strategy property is "1", its
      // default, so by default the table is REFRESH DEFERRED.
      if(isRefreshImmediately()) {
         createStatement += " REFRESH IMMEDIATE;";
      }
      else {
         createStatement += " REFRESH DEFERRED;";
      }

      Connection conn = null;
      Statement smt = null;
      String refreshStatement = "REFRESH TABLE " + mv.getName();

      try {
         conn = getConnection();
         smt = conn.createStatement();

         smt.execute(createStatement);
         smt.execute(refreshStatement);

         conn.commit();
      }
      finally {
         closeStatemment(smt);
         releaseConnection(conn);
      }
   }

   /**
    * Dispose a sub materialized view.
    */
   protected void disposeMV0(MaterializedView mv) throws Exception {
      String dropStatement = "DROP  TABLE " + mv.getName();
      Connection conn = null;
      Statement smt = null;

      try {
         conn = getConnection();
         smt = conn.createStatement();

         smt.execute(dropStatement);

         conn.commit();
      }
      finally {
         closeStatemment(smt);
         releaseConnection(conn);
      }
   }

   /**
    * Load materialized view information.
    */
   protected void reload0() {
      // Keeps catalog tables of type 'S' that also appear as views; only names starting with
      // FENDATO_MV_PREFIX are added.
      String retrieveStatement = "SELECT TABNAME FROM SYSCAT.VIEWS, SYSCAT.TABLES " +
         "WHERE SYSCAT.TABLES.TABNAME = SYSCAT.VIEWS.VIEWNAME AND " +
         "SYSCAT.TABLES.TYPE = 'S'";
      Connection conn = null;
      Statement smt = null;

      try {
         conn = getConnection();
         smt = conn.createStatement();
         ResultSet result = smt.executeQuery(retrieveStatement);

         while(result.next()) {
            String mvname = result.getString("TABNAME");

            if(mvname.startsWith(MaterializedView.FENDATO_MV_PREFIX)) {
               mvs.add(mvname);
            }
         }
      }
      catch(Exception ex) {
         // Failures are only logged, so mvs keeps whatever names were read before the error.
         SreeLog.print(ex, SreeLog.ERROR);
      }
      finally {
         closeStatemment(smt);
         releaseConnection(conn);
      }
   }
}
