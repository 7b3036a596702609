package fendato.report.composition;

/**
 * An event whose reply is written as data rather than as XML.
 */
public interface BinaryEvent {
}
