package fendato.report;

/**
 * A form button shown as an image.
 */
public interface ImageButtonElement extends FieldElement {
}
