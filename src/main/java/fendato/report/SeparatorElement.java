package fendato.report;

/**
 * A horizontal separator line.
 */
public interface SeparatorElement extends ReportElement {
}
