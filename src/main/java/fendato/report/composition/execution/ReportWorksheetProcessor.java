package fendato.report.composition.execution;

import fendato.report.ReportSheet;
import fendato.uql.asset.WorksheetProcessor;

/**
 * ReportWorksheetProcessor runs the worksheets a report is bound to.
 */
public class ReportWorksheetProcessor implements WorksheetProcessor {
   /**
    * Create a processor.
    * @param report the report whose worksheets it runs, or null for none.
    */
   public ReportWorksheetProcessor(ReportSheet report) {
      this.report = report;
   }

   private ReportSheet report;
}
