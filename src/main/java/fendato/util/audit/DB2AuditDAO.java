package fendato.util.audit;

/**
 * The DB2AuditDAO class. DB2AuditDAO specifies the database
 * to for DB2.
 *
 */
public class DB2AuditDAO extends AuditDAO {
   /**
    * Get the db type.
    */
   public String getType() {
      // Must equal the DB2 element name in the audit schema file.
      return DB2_DAO;
   }

   /**
    * Check if it requires connection.
    */
   public boolean requiresConnection() {
      return true;
   }
}
