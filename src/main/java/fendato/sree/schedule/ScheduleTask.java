package fendato.sree.schedule;

import java.io.Serializable;

/**
 * ScheduleTask, a task of the scheduler: a named job owned by a user. The
 * replet repository lists, keeps and removes tasks by name for their
 * owners.
 */
public class ScheduleTask implements Serializable {
   /**
    * Create a task.
    * @param name the task name.
    */
   public ScheduleTask(String name) {
      this.name = name;
   }

   /**
    * Get the task name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the task name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the name of the user owning the task.
    */
   public String getOwner() {
      return owner;
   }

   /**
    * Set the name of the user owning the task.
    */
   public void setOwner(String owner) {
      this.owner = owner;
   }

   public String toString() {
      return name;
   }

   private String name;
   private String owner;
}
