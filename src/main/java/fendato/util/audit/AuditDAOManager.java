package fendato.util.audit;

import fendato.report.ReportEnv;
import fendato.util.db.DBConfig;

/**
 * The AuditDAOManager class. AuditDAOManager specifies the manager to audit
 * information.
 */
public class AuditDAOManager {
   /**
    * Get AuditDAO according to the report enviroment properites and dev mode.
    */
   public static AuditDAO getAuditDAO() {
      // check if this is dev mode
      if(ReportEnv.isDesignTime()) {
         // Design time always audits into the virtual DAO, whatever the configuration says.
         return new VirtualAuditDAO();
      }
      else if("false".equals(ReportEnv.getProperty("repository.audit.enabled"))) {
         // Only the exact value "false" turns auditing off; any other value, or none, leaves it
         // on.
         return new VirtualAuditDAO();
      }

      String auditDatabaseType = DBConfig.getDBConfig().getDatabase();

      // With no configured database, auditing also falls back to the virtual DAO.
      if(auditDatabaseType == null ||  auditDatabaseType.length() == 0) {
         return new VirtualAuditDAO();
      }
      else if(auditDatabaseType.equalsIgnoreCase(AuditDAO.SQL_SERVER_DAO)) {
         return new SQLServerAuditDAO();
      }
      else if(auditDatabaseType.equalsIgnoreCase(AuditDAO.ORACLE_DAO)) {
         return new OracleAuditDAO();
      }
      else if(auditDatabaseType.equalsIgnoreCase(AuditDAO.DERBY_DAO)) {
         return new DerbyAuditDAO();
      }
      else if(auditDatabaseType.equalsIgnoreCase(AuditDAO.DB2_DAO)) {
         return new DB2AuditDAO();
      }
      else {
         // An unrecognized database name fails loudly instead of quietly disabling auditing.
         throw new RuntimeException("Unsupported db type found: " + auditDatabaseType);
      }
   }
}
