package fendato.sree.internal;

import fendato.report.ReportSheet;
import fendato.sree.BasicReplet;
import fendato.sree.RepletCommand;
import fendato.sree.RepletRequest;
import fendato.sree.event.RequestEvent;

import java.util.EventObject;

/**
 * Wraps one fixed report sheet. createReport, getReport and getPrintReport all return that same
 * instance, and createReport ignores the request.
 */
public class DefaultReplet extends BasicReplet {

   /**
    * Constructor.
    */
   public DefaultReplet() {
   }

   /**
    * Constructor.
    * @param report the specified report sheet.
    */
   public DefaultReplet(ReportSheet report) {
      this.report = report;

      // With a null report, copying orientation and page size is skipped, so whatever BasicReplet
      // already holds is kept.
      if(report != null) {
         setOrientation(report.getOrientation());
         setPageSize(report.getPageSize());
      }
   }

   /**
    * Create the report sheet.
    * @return the report sheet.
    */
   public ReportSheet createReport(RepletRequest req) {
      return report;
   }

   /**
    * Get the report sheet.
    */
   public ReportSheet getReport() {
      return report;
   }

   /**
    * Unlike the constructor, this does not copy the new sheet's orientation or page size.
    */
   public void setReport(ReportSheet report) {
      this.report = report;
   }

   /**
    * Get the report sheet to print.
    * @return the report sheet to print.
    */
   public ReportSheet getPrintReport() {
      return report;
   }

   /**
    * Handle the event in the queue.
    * @param event the event to be handled.
    * @return a command replet command if the event is handled and there is
    * a replet command generated.
    */
   public RepletCommand handleEvent(EventObject event) {
      // Only RequestEvent goes to BasicReplet. Any other event returns null, meaning no command.
      if(event instanceof RequestEvent) {
	 return super.handleEvent(event);
      }

      return null;
   }

   private ReportSheet report; // report sheet
}
