package fendato.report.map;

/**
 * Thrown while painting a map when a label can't be placed inside the map;
 * MapPainter passes it on to its caller.
 */
public class LabelOutOfBoundsException extends RuntimeException {
}
