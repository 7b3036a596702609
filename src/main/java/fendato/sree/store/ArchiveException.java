package fendato.sree.store;

/**
 * ArchiveException extends Exception to represents a error in report archive.
 */
public class ArchiveException extends Exception {

    /**
     * Thrown by archive rules, e.g. when a rule attribute is not a number.
     */
    public ArchiveException() {
	super();
    }

    public ArchiveException(String message) {
	super(message);
    }
}
