package fendato.sree.schedule;

import fendato.sree.security.Permission;
import fendato.sree.store.ArchiveRule;

/**
 * ArchiveSupport is implemented by the schedule actions that save the
 * generated report in the archive.
 */
public interface ArchiveSupport extends ScheduleAction {
   /**
    * Get the archive path, without the file extension.
    */
   public String getArchivePath();

   /**
    * Set the archive path, without the file extension.
    */
   public void setArchivePath(String path);

   /**
    * Get the format the report is archived in.
    */
   public int getArchiveFormat();

   /**
    * Set the format the report is archived in.
    */
   public void setArchiveFormat(int format);

   /**
    * Get the permission of the archived report.
    */
   public Permission getArchivePermission();

   /**
    * Set the permission of the archived report.
    */
   public void setArchivePermission(Permission perm);

   /**
    * Get the archive rule of the archived report.
    */
   public ArchiveRule getArchiveRule();

   /**
    * Set the archive rule of the archived report.
    */
   public void setArchiveRule(ArchiveRule rule);

   /**
    * Get the comment of the archived report.
    */
   public String getArchiveComment();

   /**
    * Set the comment of the archived report.
    */
   public void setArchiveComment(String comment);
}
