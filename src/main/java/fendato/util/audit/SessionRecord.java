package fendato.util.audit;

import java.util.Date;

/**
 * The audit record of a log on or log off of a user (table sr_session).
 */
public class SessionRecord extends AuditRecord {
   /**
    * Create a session record.
    */
   public SessionRecord(String userID, String userHost, String userGroup,
                        String userRole, String userSessionID, String opType,
                        Date opTimestamp, String opStatus, String opError)
   {
      this.userID = userID;
      this.userHost = userHost;
      this.userGroup = userGroup;
      this.userRole = userRole;
      this.userSessionID = userSessionID;
      this.opType = opType;
      this.opTimestamp = opTimestamp;
      this.opStatus = opStatus;
      this.opError = opError;
   }

   /**
    * Set the groups of the user.
    */
   public void setUserGroup(String userGroup) {
      this.userGroup = userGroup;
   }

   /**
    * Set the roles of the user.
    */
   public void setUserRole(String userRole) {
      this.userRole = userRole;
   }

   /**
    * Set the session id of the user.
    */
   public void setUserSessionID(String userSessionID) {
      this.userSessionID = userSessionID;
   }

   /**
    * Set the status of the operation (success, failure).
    */
   public void setOpStatus(String opStatus) {
      this.opStatus = opStatus;
   }

   /**
    * Set the error of a failed operation.
    */
   public void setOpError(String opError) {
      this.opError = opError;
   }

   String getInsertSQL() {
      return "insert into sr_session(user_id, user_host, user_group, user_role, " +
         "user_session_id, op_type, op_timestamp, op_status, op_error) " +
         "values(?, ?, ?, ?, ?, ?, ?, ?, ?)";
   }

   Object[] getValues() {
      return new Object[] {userID, userHost, userGroup, userRole, userSessionID,
         opType, opTimestamp, opStatus, opError};
   }

   private String userID;
   private String userHost;
   private String userGroup;
   private String userRole;
   private String userSessionID;
   private String opType;
   private Date opTimestamp;
   private String opStatus;
   private String opError;
}
