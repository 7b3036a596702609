package fendato.util.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;

import fendato.report.ReportLog;

/**
 * An audit record, inserted as a row of its table. Times are kept as
 * milliseconds since 1970.
 */
abstract class AuditRecord {
   /**
    * Get the insert statement of the record.
    */
   abstract String getInsertSQL();

   /**
    * Get the column values in the order of the insert statement.
    */
   abstract Object[] getValues();

   /**
    * Insert the record in the audit database. A failure is logged; a DAO
    * without a database keeps nothing.
    */
   public void executeInsert(AuditDAO dao) {
      Connection conn = dao.getConnection();

      if(conn == null) {
         return;
      }

      try {
         PreparedStatement stmt = conn.prepareStatement(getInsertSQL());
         Object[] values = getValues();

         for(int i = 0; i < values.length; i++) {
            if(values[i] instanceof Date) {
               stmt.setLong(i + 1, ((Date) values[i]).getTime());
            }
            else {
               stmt.setString(i + 1, (String) values[i]);
            }
         }

         stmt.executeUpdate();
         stmt.close();
         conn.commit();
      }
      catch(Exception ex) {
         try {
            conn.rollback();
         }
         catch(Exception ex2) {
            // the insert error is logged
         }

         ReportLog.print(ex, ReportLog.ERROR);
      }
      finally {
         dao.dispose();
      }
   }
}
