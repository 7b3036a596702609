package fendato.util.audit;

/**
 * The OracleAuditDAO class keeps the audit records in a Oracle database.
 */
public class OracleAuditDAO extends AuditDAO {
   /**
    * Get the db type, the name of its element in the audit schema file.
    */
   public String getType() {
      return ORACLE_DAO;
   }

   /**
    * Check if it requires connection.
    */
   public boolean requiresConnection() {
      return true;
   }
}
