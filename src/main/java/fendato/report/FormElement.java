package fendato.report;

/**
 * A form laid out as a table.
 */
public interface FormElement extends TableElement {
}
