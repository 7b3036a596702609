package fendato.report;

/**
 * A radio button form field: a check box in a group.
 */
public interface RadioButtonElement extends CheckBoxElement {
}
