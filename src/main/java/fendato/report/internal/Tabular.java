package fendato.report.internal;

/**
 * Marks an element whose content is a table of data (a chart or a map of
 * table data).
 */
public interface Tabular {
}
