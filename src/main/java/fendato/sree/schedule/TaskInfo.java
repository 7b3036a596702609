package fendato.sree.schedule;

/**
 * The status of a task as the activity log keeps it: status name, the
 * formatted time it was set and a message.
 */
public class TaskInfo {
   /**
    * Create a task status.
    */
   public TaskInfo(String name, String status, String time, String message) {
      this.name = name;
      this.status = status;
      this.time = time;
      this.message = message;
   }

   /**
    * Get the task name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the status name.
    */
   public String getStatus() {
      return status;
   }

   /**
    * Set the status name.
    */
   public void setStatus(String status) {
      this.status = status;
   }

   /**
    * Get the formatted time the status was set.
    */
   public String getTime() {
      return time;
   }

   /**
    * Set the formatted time the status was set.
    */
   public void setTime(String time) {
      this.time = time;
   }

   /**
    * Get the message.
    */
   public String getMessage() {
      return message;
   }

   /**
    * Set the message.
    */
   public void setMessage(String message) {
      this.message = message;
   }

   private String name;
   private String status;
   private String time;
   private String message;
}
