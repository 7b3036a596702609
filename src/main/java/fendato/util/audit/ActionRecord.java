package fendato.util.audit;

import java.util.Date;

/**
 * The audit record of an action of a user on an object (table sr_action).
 */
public class ActionRecord extends AuditRecord {
   /**
    * Create an action record.
    */
   public ActionRecord(String sessionID, String actionName, String objectName,
                       String objectType, Date actionTimestamp,
                       String actionStatus, String actionError)
   {
      this.sessionID = sessionID;
      this.actionName = actionName;
      this.objectName = objectName;
      this.objectType = objectType;
      this.actionTimestamp = actionTimestamp;
      this.actionStatus = actionStatus;
      this.actionError = actionError;
   }

   /**
    * Set the action name.
    */
   public void setActionName(String actionName) {
      this.actionName = actionName;
   }

   /**
    * Set the name of the object acted on.
    */
   public void setObjectName(String objectName) {
      this.objectName = objectName;
   }

   /**
    * Set the status of the action (success, failure).
    */
   public void setActionStatus(String actionStatus) {
      this.actionStatus = actionStatus;
   }

   /**
    * Set the error of a failed action.
    */
   public void setActionError(String actionError) {
      this.actionError = actionError;
   }

   String getInsertSQL() {
      return "insert into sr_action(user_session_id, action_name, object_name, " +
         "object_type, action_timestamp, action_status, action_error) " +
         "values(?, ?, ?, ?, ?, ?, ?)";
   }

   Object[] getValues() {
      return new Object[] {sessionID, actionName, objectName, objectType,
         actionTimestamp, actionStatus, actionError};
   }

   private String sessionID;
   private String actionName;
   private String objectName;
   private String objectType;
   private Date actionTimestamp;
   private String actionStatus;
   private String actionError;
}
