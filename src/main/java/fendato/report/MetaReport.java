package fendato.report;

/**
 * A report that is a template of reports (a meta template): reports are created from it.
 */
public interface MetaReport {
   /**
    * Create a report from this template.
    * @param metatemplate the location of the template, kept in the new report.
    */
   public ReportSheet createReport(String metatemplate);
}
