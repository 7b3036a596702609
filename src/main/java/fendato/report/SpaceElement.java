package fendato.report;

/**
 * An amount of blank space.
 */
public interface SpaceElement extends ReportElement {
}
