package fendato.report;

/**
 * A tab to the next tab stop.
 */
public interface TabElement extends ReportElement {
}
