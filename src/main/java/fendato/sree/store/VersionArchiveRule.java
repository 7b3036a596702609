package fendato.sree.store;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.util.Catalog;

import java.io.PrintWriter;
import java.util.Date;

/**
 * A rule that removes the reports if its version goes beyond a
 * specified value.
 *
 */
public class VersionArchiveRule extends ArchiveRule {
   /**
    * Create a version archive rule to specify the number of
    * versions to be kept.
    * @param version the number of versions to be kept.
    */
   public VersionArchiveRule(int version) {
      super();

      this.version = version;
   }

   /**
    * Get the number of versions to be kept.
    */
   public int getVersions() {
      return version;
   }

   /**
    * Process files or folder.
    * @param path file or folder path.
    */
   public void process(ReportArchive archive, String path)
      throws ArchiveException
   {
      // A folder is handled file by file, skipping files that carry their own archive rule so that
      // rule applies instead.
      if(archive.fileExists(path, null)) {
         processFile(archive, path);
      }
      else if(archive.folderExists(path)) {
         String[] files = archive.getFiles(path, true);

         for(int i = 0; i < files.length; i++) {
            if(archive.getArchiveRule(files[i]) == null) {
               processFile(archive, files[i]);
            }
         }
      }
   }

   /**
    * Process a file.
    */
   public void processFile(ReportArchive archive, String file) {
      if(!archive.isVersioned()) {
         return;
      }

      VersionInfo[] versions = archive.getVersions(file, true);
      // The first excess entries are removed as the oldest. With 5 versions and a limit of 3,
      // versions[0] and versions[1] go. A limit of 0 or less removes every version.
      int excess = versions.length - version;

      // remove oldest versions
      if(excess > 0) {
         // merge is true when the archive has a user or report.archive.delete.perm is "true".
         boolean merge = archive.getUser() != null ||
            "true".equals(SreeEnv.getProperty("report.archive.delete.perm",
               "false"));

         for(int i = 0; i < excess; i++) {
            if(archive.removeFile(file, versions[i].getVersion(), merge)) {
               SreeLog.print("Report removed at " +
                  new Date() + " according to version archive rule: " + file,
                  SreeLog.INFO);
            }
         }
      }
   }

   /**
    * Write the object XML to output.
    */
   public void writeXML(PrintWriter writer) {
      // Writes, for a limit of 3, <archiveRule type="version" versions="3"/>.
      writer.print("<archiveRule type=\"");
      writer.println("version\" versions=\"" + getVersions() + "\"/>");
   }

   /**
    * Get archive rule as a produceable string.
    * @return parameterized maximum number of report version files.
    */
   public String getArchiveRuleString() {
      return Catalog.getCatalog().getString(
         "common.sree.store.maxReportsVersionsParam", new Integer(version));
   }

   /**
    * Get the string representation.
    */
   public String toString() {
      return "VersionArchiveRule [version=" + version + "]";
   }

   private int version = 1;
}
