package fendato.util;

/**
 * Thrown when a user cancels a running job (a query or the processing of a
 * viewsheet), so that the job ends without an error being shown.
 */
public class CancelledException extends RuntimeException {
}
