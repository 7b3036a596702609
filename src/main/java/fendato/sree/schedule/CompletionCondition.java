package fendato.sree.schedule;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A condition met when another task completes. The scheduler marks it
 * complete when the named task ends; it is then met once.
 */
public class CompletionCondition implements ScheduleCondition {
   /**
    * Create a condition with no task.
    */
   public CompletionCondition() {
      this(null);
   }

   /**
    * Create a condition met when the named task completes.
    * @param task the name of the task waited for.
    */
   public CompletionCondition(String task) {
      this.task = task;
   }

   /**
    * Get the name of the task waited for.
    */
   public String getTaskName() {
      return task;
   }

   /**
    * Set the name of the task waited for.
    */
   public void setTaskName(String task) {
      this.task = task;
   }

   /**
    * Mark the task waited for as complete or not.
    */
   public void setComplete(boolean complete) {
      this.complete = complete;
   }

   /**
    * Check if the task waited for has completed. A completion is used up
    * by the check that finds it.
    */
   public synchronized boolean check(long now) {
      boolean result = complete;
      complete = false;
      return result;
   }

   /**
    * Get the next time to check: now when the task has completed, else
    * never on its own.
    */
   public long getRetryTime(long now) {
      return complete ? now : -1;
   }

   /**
    * Write the condition as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<Condition type=\"Completion\" task=\"" +
                     Tool.escape(task == null ? "" : task) + "\"/>");
   }

   /**
    * Read the condition from XML.
    */
   public void parseXML(Element elem) throws Exception {
      task = Tool.getAttribute(elem, "task");
   }

   public boolean equals(Object obj) {
      return obj instanceof CompletionCondition &&
         Tool.equals(task, ((CompletionCondition) obj).task);
   }

   public int hashCode() {
      return task == null ? 0 : task.hashCode();
   }

   public String toString() {
      return "CompletionCondition: " + task;
   }

   private String task;
   private transient boolean complete;
}
