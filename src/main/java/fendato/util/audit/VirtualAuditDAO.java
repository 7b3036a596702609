package fendato.util.audit;

import java.sql.Connection;

/**
 * The VirtualAuditDAO class is used when auditing is off (design time, the
 * repository.audit.enabled setting, or no database): it keeps no records.
 */
public class VirtualAuditDAO extends AuditDAO {
   /**
    * Get the db type.
    */
   public String getType() {
      return VIRTUAL_DAO;
   }

   /**
    * No connection is used.
    */
   public boolean requiresConnection() {
      return false;
   }

   /**
    * There is no database, so the records are not written.
    */
   protected Connection createConnection() {
      return null;
   }

   /**
    * There are no tables to create.
    */
   public void setUp() throws Exception {
   }

   /**
    * There are no tables to delete.
    */
   public void tearDown() throws Exception {
   }
}
