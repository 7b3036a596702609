package fendato.sree.schedule;

import fendato.sree.SreeEnv;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;

import java.security.Principal;


/**
 * The internal schedule action of the audit clean-up task: it deletes the
 * audit records older than repository.audit.age days.
 */
public class AuditAction implements ScheduleAction {
   /**
    * Constructor.
    */
   public AuditAction() {
   }

   /**
    * Delete the old audit records.
    */
   @Override
   public void run(Principal owner) throws Throwable {
      String age = SreeEnv.getProperty("repository.audit.age");

      if(age == null || age.trim().length() == 0) {
         return;
      }

      AuditDAO dao = AuditDAOManager.getAuditDAO();

      if(dao != null && dao.isAvailable()) {
         long days = Long.parseLong(age.trim());
         dao.deleteRecords(new java.sql.Date(System.currentTimeMillis() - days * DAY));
      }
   }

   @Override
   public String toString() {
      return "AuditAction";
   }

   private static final long DAY = 86400000L;
}
