package fendato.sree.soap.schedule;

import java.io.Serializable;

/**
 * A completion condition of a scheduled task as a SOAP client sees it: the task whose
 * completion starts the task.
 */
public class CompletionConditionStruct implements Serializable {
   /**
    * Get the name of the task waited for.
    */
   public String getTaskName() {
      return taskName;
   }

   /**
    * Set the name of the task waited for.
    */
   public void setTaskName(String taskName) {
      this.taskName = taskName;
   }

   private String taskName;
}
