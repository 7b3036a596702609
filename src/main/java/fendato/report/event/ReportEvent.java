package fendato.report.event;

/**
 * An event of a report element (click, selection, mouse entry) that a
 * report handles.
 */
public interface ReportEvent {
}
