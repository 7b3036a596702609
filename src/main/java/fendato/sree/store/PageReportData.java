package fendato.sree.store;

import fendato.report.ReportSheet;

import java.util.Enumeration;

/**
 * PageReportData stores the report data as the pages of a report.
 */

public interface PageReportData extends ReportData {
    /**
     * Get the pages associated with this data.
     */
    public Enumeration getPages();
    
    /**
     * Get the report associated with this data.
     */
    public ReportSheet getReport();
}
