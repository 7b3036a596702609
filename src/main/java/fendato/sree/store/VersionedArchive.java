package fendato.sree.store;

/**
 * VersionedArchive defines the base interface of archivers that have
 * the ability to store multiple versions.
 *
 */
public interface VersionedArchive extends ReportArchive {
   /**
    * Get the version information of a report stored in this archiver.
    *
    * @param name the unique name of the report.
    */
   public VersionInfo[] getVersions(String name);
   /**
    * Prune (delete permanently) all the deleted reports/folders or the reports/folders with no deleted versions
    * in the archiver.
    * @param name the full path name of the report or folder.
    */
   public void prune(String name) throws ArchiveException;
   /**
    * Prune (delete permanently) N the non-released versions in the archiver.
    * @param name the full path name of the report or folder.
    * @param num the limit number of the non-released versions in the archiver.
    */
   public void prune(String name, int num) throws ArchiveException;
}
