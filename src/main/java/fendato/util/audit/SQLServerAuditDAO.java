package fendato.util.audit;

/**
 * The SQLServerAuditDAO class keeps the audit records in a SQLServer database.
 */
public class SQLServerAuditDAO extends AuditDAO {
   /**
    * Get the db type, the name of its element in the audit schema file.
    */
   public String getType() {
      return SQL_SERVER_DAO;
   }

   /**
    * Check if it requires connection.
    */
   public boolean requiresConnection() {
      return true;
   }
}
