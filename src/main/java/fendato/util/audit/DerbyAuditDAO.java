package fendato.util.audit;

/**
 * The DerbyAuditDAO class. DerbyAuditDAO specifies the database
 * to for Derby.
 *
 */
public class DerbyAuditDAO extends AuditDAO {
   /**
    * Get the db type.
    */
   public String getType() {
      // Must equal the Derby element name in the audit schema file.
      return DERBY_DAO;
   }
   
   /**
    * Check if it requires connection.
    */
   public boolean requiresConnection(){
      return true;
   }
}
