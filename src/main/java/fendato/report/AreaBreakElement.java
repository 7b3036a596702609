package fendato.report;

/**
 * A break to the next page area.
 */
public interface AreaBreakElement extends ReportElement {
}
