package fendato.util.audit;

import java.util.Date;

/**
 * The audit record of a execution run (table sr_execution).
 */
public class ExecutionRecord extends AuditRecord {
   /**
    * Create a execution record.
    */
   public ExecutionRecord(String execSessionID, String userSessionID,
                     String objectName, String objectType, String execType,
                     Date execTimestamp, String execStatus, String execError)
   {
      this.execSessionID = execSessionID;
      this.userSessionID = userSessionID;
      this.objectName = objectName;
      this.objectType = objectType;
      this.execType = execType;
      this.execTimestamp = execTimestamp;
      this.execStatus = execStatus;
      this.execError = execError;
   }

   /**
    * Set the type of the run (start, finish).
    */
   public void setExecType(String execType) {
      this.execType = execType;
   }

   /**
    * Set the time of the run.
    */
   public void setExecTimestamp(Date execTimestamp) {
      this.execTimestamp = execTimestamp;
   }

   /**
    * Set the status of the run (success, failure).
    */
   public void setExecStatus(String execStatus) {
      this.execStatus = execStatus;
   }

   /**
    * Set the error of a failed run.
    */
   public void setExecError(String execError) {
      this.execError = execError;
   }

   /**
    * Get the object of the run, as it is named in the log context.
    */
   public String toString() {
      return objectType + ":" + objectName;
   }

   String getInsertSQL() {
      return "insert into sr_execution(exec_session_id, user_session_id, object_name, " +
         "object_type, exec_type, exec_timestamp, exec_status, exec_error) " +
         "values(?, ?, ?, ?, ?, ?, ?, ?)";
   }

   Object[] getValues() {
      return new Object[] {execSessionID, userSessionID, objectName, objectType,
         execType, execTimestamp, execStatus, execError};
   }

   private String execSessionID;
   private String userSessionID;
   private String objectName;
   private String objectType;
   private String execType;
   private Date execTimestamp;
   private String execStatus;
   private String execError;
}
