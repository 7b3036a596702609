package fendato.sree.schedule;

import fendato.uql.util.Identity;

import java.util.Vector;

/**
 * An extension of the schedule manager supplying tasks of its own (such as
 * the scorecard manager's), told of changes to users, replets, archives and
 * folders that its tasks refer to.
 */
public interface ScheduleExt {
   /**
    * Get the tasks of the extension.
    */
   public Vector getTasks();

   /**
    * Check if the extension holds the named task.
    */
   public boolean containsTask(String name);

   /**
    * Delete the named task from the extension.
    * @return true if the extension held the task.
    */
   public boolean deleteTask(String name);

   /**
    * Check if the named task is enabled.
    */
   public boolean isEnable(String name);

   /**
    * Enable or disable the named task.
    * @return true if changed.
    */
   public boolean setEnable(String name, boolean enable);

   /**
    * A replet was removed.
    * @return true if a task changed.
    */
   public boolean repletRemoved(String repletName, String path);

   /**
    * A replet was renamed.
    * @return true if a task changed.
    */
   public boolean repletRenamed(String repletName, String path, String oldName);

   /**
    * An archived report was renamed.
    * @return true if a task changed.
    */
   public boolean archiveRenamed(String archive, String query, String columns);

   /**
    * A folder was renamed.
    * @return true if a task changed.
    */
   public boolean folderRenamed(String folder, String oldName, String newName);

   /**
    * A user, group or role was removed.
    */
   public void identityRemoved(Identity identity);

   /**
    * A user, group or role was renamed.
    */
   public void identityRenamed(String oname, Identity identity);
}
