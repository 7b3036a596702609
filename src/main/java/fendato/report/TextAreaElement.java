package fendato.report;

/**
 * A multi-line text form field.
 */
public interface TextAreaElement extends TextFieldElement {
}
