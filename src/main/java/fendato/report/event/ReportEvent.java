package fendato.report.event;

/**
 * An event of a report element (click, selection, mouse entry) that a
 * report handles.
 */
public interface ReportEvent {
   /**
    * Get the ID of the element the event happened on, null for an event
    * of the page.
    */
   public String getElementID();
}
