package fendato.uql.asset;

import java.util.Enumeration;

/**
 * ReportManager lists the reports that may depend on assets, so that an
 * asset engine can tell which reports use an asset.
 */
public interface ReportManager {
   /**
    * Get the report entries (ReportEntry) managed by this report manager.
    */
   public Enumeration getReportEntries();

   /**
    * Get the entries of the generated (archived) reports managed by this
    * report manager.
    */
   public Enumeration getArchiveEntries();

   /**
    * Check if the report manager contains a report.
    * @param entry the report.
    */
   public boolean contains(ReportEntry entry);
}
