/*
 * Runs audit records against an embedded Derby database from a thread group keyed to a temporary
 * home. With no database configured, AuditDAOManager hands out the virtual DAO, which is
 * unavailable and takes an insert without error. After a Derby config is saved it hands out a
 * Derby DAO that becomes available only after setUp. Records of each kind are inserted and
 * deleteRecords is called with a cutoff; the rows left are then read back over plain JDBC outside
 * the group.
 */
package fendato.util.audit;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.util.KeyRing;
import fendato.util.Tool;
import fendato.util.db.DBConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Audit job: the DAO of the configured Derby database creates its tables,
 * keeps the records and deletes those before a cutoff; without a database
 * the virtual DAO keeps nothing.
 */
class AuditDAOTest {
   @Test
   void derbyAudit(@TempDir File home) throws Exception {
      // Derby's log file is kept inside the temporary folder.
      System.setProperty("derby.stream.error.file", new File(home, "derby.log").getPath());
      String url = "jdbc:derby:" + new File(home, "db").getPath() + ";create=true";
      ThreadGroup group = new ThreadGroup("audit");
      KeyRing.setKey(group, home.getAbsolutePath());
      // Errors in the invoked thread, failed assertions included, are caught there and rethrown
      // after the call so they fail this test.
      Throwable[] error = new Throwable[1];

      Tool.invokeThread(group, () -> {
         try {
            ReportEnv.setProperty("sree.home", home.getAbsolutePath());
            assertTrue(AuditDAOManager.getAuditDAO() instanceof VirtualAuditDAO);
            AuditDAO virtual = AuditDAOManager.getAuditDAO();
            assertFalse(virtual.isAvailable());
            new ActionRecord("s0", "create", "a", "folder", new Date(1), "success", null)
               .executeInsert(virtual);

            DBConfig config = DBConfig.getDBConfig();
            config.setDatabase("Derby");
            config.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
            config.setURL(url);
            config.save();

            AuditDAO dao = AuditDAOManager.getAuditDAO();
            assertTrue(dao instanceof DerbyAuditDAO);
            assertFalse(dao.isAvailable());
            dao.setUp();
            assertTrue(dao.isAvailable());

            new SessionRecord("joe", "host", "g1,g2", "r1", "s1", "logon",
               new Date(1000), "success", null).executeInsert(dao);
            // This record's status is changed after construction, and the final query expects the
            // changed "success" to be stored.
            SessionRecord late = new SessionRecord("joe", "host", null, null, "s1",
               "logoff", new Date(5000), "failure", null);
            late.setOpStatus("success");
            late.executeInsert(dao);
            ActionRecord action = new ActionRecord("s1", "create", "f", "folder",
               new Date(2000), "failure", null);
            action.setActionStatus("success");
            action.executeInsert(dao);
            ExecutionRecord exec = new ExecutionRecord("e1", "s1", "report", "report",
               "start", new Date(3000), "success", null);
            // The same execution record is inserted twice, with exec_type changed in between.
            exec.executeInsert(dao);
            exec.setExecType("finish");
            exec.executeInsert(dao);
            new QueryRecord(null, "s1", "ws", "worksheet", "start", new Date(4000),
               "success", null).executeInsert(dao);

            // With a cutoff of 3500, the records dated 1000, 2000 and 3000 are deleted, and the
            // logoff at 5000 and the query at 4000 remain, as the queries below expect.
            dao.deleteRecords(new Date(3500));
         }
         catch(Throwable ex) {
            error[0] = ex;
         }
      });

      if(error[0] != null) {
         throw new AssertionError(error[0]);
      }

      try(Connection conn = DriverManager.getConnection(url)) {
         assertEquals("logoff success", row(conn,
            "select op_type || ' ' || op_status from sr_session"));
         // A null result means the table has no rows left.
         assertEquals(null, row(conn, "select action_name from sr_action"));
         assertEquals(null, row(conn, "select exec_type from sr_execution"));
         assertEquals("ws 4000", row(conn,
            "select object_name || ' ' || TRIM(CHAR(exec_timestamp)) from sr_query"));
      }
   }

   /**
    * Get the only row of a query, null if there is none.
    */
   private static String row(Connection conn, String sql) throws Exception {
      // row fails if there is more than one row, and returns the first column of the single row as
      // a string.
      try(ResultSet rs = conn.createStatement().executeQuery(sql)) {
         String val = rs.next() ? rs.getString(1) : null;
         assertFalse(rs.next());
         return val;
      }
   }
}
