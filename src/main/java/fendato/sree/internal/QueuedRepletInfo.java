package fendato.sree.internal;

import java.io.Serializable;

/**
 * QueuedRepletInfo describes a replet queued or run in the background: its
 * id, name and user, its status and its times in milliseconds.
 */
public class QueuedRepletInfo implements Serializable {
   /**
    * Create the information of a queued replet.
    * @param id the replet id.
    * @param name the replet name.
    * @param user the user name.
    * @param status the replet status.
    * @param start the start time.
    */
   public QueuedRepletInfo(Object id, String name, String user, int status,
                           long start)
   {
      this.id = id;
      this.name = name;
      this.user = user;
      this.status = status;
      this.start = start;
   }

   /**
    * Get the replet id.
    */
   public Object getRepletID() {
      return id;
   }

   /**
    * Get the replet name.
    */
   public String getRepletName() {
      return name;
   }

   /**
    * Get the user name.
    */
   public String getUserName() {
      return user;
   }

   /**
    * Get the replet status.
    */
   public int getStatus() {
      return status;
   }

   /**
    * Set the replet status.
    */
   public void setStatus(int status) {
      this.status = status;
   }

   /**
    * Get the start time.
    */
   public long getStartTime() {
      return start;
   }

   /**
    * Get the completion time, 0 if not completed.
    */
   public long getCompletedTime() {
      return completed;
   }

   /**
    * Set the completion time.
    */
   public void setCompletedTime(long completed) {
      this.completed = completed;
   }

   /**
    * Get the time the replet has run, up to now or its completion.
    */
   public long getElapsedTime() {
      return (completed > 0 ? completed : System.currentTimeMillis()) - start;
   }

   private Object id;
   private String name;
   private String user;
   private int status;
   private long start;
   private long completed;
}
