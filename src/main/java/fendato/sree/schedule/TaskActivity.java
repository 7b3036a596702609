package fendato.sree.schedule;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * The last and next run of a task, read from the activity file.
 */
public class TaskActivity implements Serializable {
   /**
    * Create the activity of a task.
    */
   public TaskActivity(String taskName) {
      this.taskName = taskName;
   }

   /**
    * Get the task name.
    */
   public String getTaskName() {
      return taskName;
   }

   /**
    * Get the status of the last run.
    */
   public String getLastRunStatus() {
      return lastRunStatus;
   }

   /**
    * Set the status of the last run.
    */
   public void setLastRunStatus(String status) {
      this.lastRunStatus = status;
   }

   /**
    * Get the start time of the last run.
    */
   public long getLastRunStart() {
      return lastRunStart;
   }

   /**
    * Set the start time of the last run.
    */
   public void setLastRunStart(long time) {
      this.lastRunStart = time;
   }

   /**
    * Get the end time of the last run.
    */
   public long getLastRunEnd() {
      return lastRunEnd;
   }

   /**
    * Set the end time of the last run.
    */
   public void setLastRunEnd(long time) {
      this.lastRunEnd = time;
   }

   /**
    * Get the status of the next run.
    */
   public String getNextRunStatus() {
      return nextRunStatus;
   }

   /**
    * Set the status of the next run.
    */
   public void setNextRunStatus(String status) {
      this.nextRunStatus = status;
   }

   /**
    * Get the start time of the next run.
    */
   public long getNextRunStart() {
      return nextRunStart;
   }

   /**
    * Set the start time of the next run.
    */
   public void setNextRunStart(long time) {
      this.nextRunStart = time;
   }

   /**
    * Get the message of the last run.
    */
   public String getMessage() {
      return message;
   }

   /**
    * Set the message of the last run.
    */
   public void setMessage(String message) {
      this.message = message;
   }

   /**
    * Get the start of the last run as text, empty if it never ran.
    */
   public String getFormattedLastRunStart() {
      return format(lastRunStart);
   }

   /**
    * Get the end of the last run as text, empty if it never ran.
    */
   public String getFormattedLastRunEnd() {
      return format(lastRunEnd);
   }

   /**
    * Get the start of the next run as text, empty if none.
    */
   public String getFormattedNextRunStart() {
      return format(nextRunStart);
   }

   private static String format(long time) {
      return time <= 0 ? "" :
         DateFormat.getDateTimeInstance().format(new Date(time));
   }

   private String taskName;
   private String lastRunStatus;
   private long lastRunStart;
   private long lastRunEnd;
   private String nextRunStatus;
   private long nextRunStart;
   private String message;
}
