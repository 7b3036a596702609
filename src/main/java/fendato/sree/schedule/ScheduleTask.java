package fendato.sree.schedule;

import java.io.Serializable;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ScheduleTask, a task of the scheduler: a named job owned by a user. It
 * runs its actions in order when one of its conditions is met. The
 * replet repository lists, keeps and removes tasks by name for their
 * owners.
 */
public class ScheduleTask implements Serializable, Cloneable {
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

   /**
    * Get the number of conditions.
    */
   public int getConditionCount() {
      return conditions.size();
   }

   /**
    * Get a condition.
    */
   public ScheduleCondition getCondition(int idx) {
      return (ScheduleCondition) conditions.elementAt(idx);
   }

   /**
    * Add a condition; the task runs when any of its conditions is met.
    */
   public void addCondition(ScheduleCondition cond) {
      conditions.addElement(cond);
   }

   /**
    * Replace a condition.
    */
   public void setCondition(int idx, ScheduleCondition cond) {
      conditions.setElementAt(cond, idx);
   }

   /**
    * Remove a condition.
    */
   public void removeCondition(int idx) {
      conditions.removeElementAt(idx);
   }

   /**
    * Get the number of actions.
    */
   public int getActionCount() {
      return actions.size();
   }

   /**
    * Get an action.
    */
   public ScheduleAction getAction(int idx) {
      return (ScheduleAction) actions.elementAt(idx);
   }

   /**
    * Add an action; the actions run in the order they are added.
    */
   public void addAction(ScheduleAction action) {
      actions.addElement(action);
   }

   /**
    * Replace an action.
    */
   public void setAction(int idx, ScheduleAction action) {
      actions.setElementAt(action, idx);
   }

   /**
    * Remove an action.
    */
   public void removeAction(int idx) {
      actions.removeElementAt(idx);
   }

   /**
    * Check if one of the conditions is met at the time.
    */
   public boolean check(long now) {
      for(int i = 0; i < conditions.size(); i++) {
         if(getCondition(i).check(now)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Get the earliest time, at or after the given time, when a condition may
    * be met.
    * @return the time, or -1 if no condition is met again on its own.
    */
   public long getRetryTime(long now) {
      long next = -1;

      for(int i = 0; i < conditions.size(); i++) {
         long t = getCondition(i).getRetryTime(now);

         if(t > 0 && (next <= 0 || t < next)) {
            next = t;
         }
      }

      return next;
   }

   /**
    * Get the names of the tasks whose completion this task waits for.
    */
   public Enumeration getDependency() {
      Vector deps = new Vector();

      for(int i = 0; i < conditions.size(); i++) {
         if(conditions.elementAt(i) instanceof CompletionCondition) {
            String task = ((CompletionCondition) conditions.elementAt(i)).getTaskName();

            if(task != null && !deps.contains(task)) {
               deps.addElement(task);
            }
         }
      }

      return deps.elements();
   }

   /**
    * Mark a task this task waits for as complete or not.
    */
   public void setComplete(String task, boolean complete) {
      for(int i = 0; i < conditions.size(); i++) {
         if(conditions.elementAt(i) instanceof CompletionCondition) {
            CompletionCondition cond = (CompletionCondition) conditions.elementAt(i);

            if(task.equals(cond.getTaskName())) {
               cond.setComplete(complete);
            }
         }
      }
   }

   /**
    * Run the actions in order as the principal. A cancel stops the run
    * before the next action.
    */
   public void run(Principal principal) throws Throwable {
      cancelled = false;

      synchronized(actions) {
         running++;
      }

      try {
         for(int i = 0; i < actions.size() && !cancelled; i++) {
            getAction(i).run(principal);
         }
      }
      finally {
         synchronized(actions) {
            running--;
         }
      }
   }

   /**
    * Check if a run of the task is under way.
    */
   public boolean isRunning() {
      return running > 0;
   }

   /**
    * Stop a run before its next action.
    */
   public void cancel() {
      cancelled = true;
   }

   /**
    * Check if the task is enabled.
    */
   public boolean isEnabled() {
      return enabled;
   }

   /**
    * Set if the task is enabled.
    */
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Check if the task is removed when it will not run again.
    */
   public boolean isDeleteIfNoMoreRun() {
      return deleteIfNoMoreRun;
   }

   /**
    * Set if the task is removed when it will not run again.
    */
   public void setDeleteIfNoMoreRun(boolean deleteIfNoMoreRun) {
      this.deleteIfNoMoreRun = deleteIfNoMoreRun;
   }

   /**
    * Get the date before which the task does not run.
    */
   public Date getStartDate() {
      return startDate;
   }

   /**
    * Set the date before which the task does not run.
    */
   public void setStartDate(Date startDate) {
      this.startDate = startDate;
   }

   /**
    * Get the date after which the task does not run.
    */
   public Date getEndDate() {
      return endDate;
   }

   /**
    * Set the date after which the task does not run.
    */
   public void setEndDate(Date endDate) {
      this.endDate = endDate;
   }

   /**
    * Get the locale the task runs in.
    */
   public String getLocale() {
      return locale;
   }

   /**
    * Set the locale the task runs in.
    */
   public void setLocale(String locale) {
      this.locale = locale;
   }

   /**
    * Get the user the task runs as (null to run as the owner).
    */
   public String getUser() {
      return user;
   }

   /**
    * Set the user the task runs as.
    */
   public void setUser(String user) {
      this.user = user;
   }

   /**
    * Get the description.
    */
   public String getDescription() {
      return description;
   }

   /**
    * Set the description.
    */
   public void setDescription(String description) {
      this.description = description;
   }

   /**
    * Check if the task may be edited.
    */
   public boolean isEditable() {
      return editable;
   }

   /**
    * Set if the task may be edited.
    */
   public void setEditable(boolean editable) {
      this.editable = editable;
   }

   /**
    * Check if the task may be removed.
    */
   public boolean isRemovable() {
      return removable;
   }

   /**
    * Set if the task may be removed.
    */
   public void setRemovable(boolean removable) {
      this.removable = removable;
   }

   /**
    * Two tasks are equal when their names, settings, conditions and actions
    * are.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof ScheduleTask)) {
         return false;
      }

      ScheduleTask t = (ScheduleTask) obj;
      return eq(name, t.name) && eq(owner, t.owner) && enabled == t.enabled &&
         deleteIfNoMoreRun == t.deleteIfNoMoreRun &&
         eq(startDate, t.startDate) && eq(endDate, t.endDate) &&
         eq(locale, t.locale) && eq(user, t.user) &&
         conditions.equals(t.conditions) && actions.equals(t.actions);
   }

   /**
    * Copy the task: the copy has lists of conditions and actions of its own.
    */
   public Object clone() {
      try {
         ScheduleTask task = (ScheduleTask) super.clone();
         task.conditions = (Vector) conditions.clone();
         task.actions = (Vector) actions.clone();
         task.running = 0;
         return task;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   public int hashCode() {
      return name == null ? 0 : name.hashCode();
   }

   private static boolean eq(Object a, Object b) {
      return a == null ? b == null : a.equals(b);
   }

   public String toString() {
      return name;
   }

   private String name;
   private String owner;
   private Vector conditions = new Vector();
   private Vector actions = new Vector();
   private boolean enabled = true;
   private boolean deleteIfNoMoreRun;
   private Date startDate;
   private Date endDate;
   private String locale;
   private String user;
   private String description;
   private boolean editable = true;
   private boolean removable = true;
   private transient boolean cancelled;
   private transient volatile int running;
}
