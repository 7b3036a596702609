package fendato.analytic.web.olap;

/**
 * Exception used to report an olap warning to the user.
 *
 */
public class OlapWarning extends Exception {
    /**
     * The message is null with this form.
     */
    public OlapWarning() {
    }

    /**
     * The reason becomes the exception message.
     */
    public OlapWarning(String reason) {
	super(reason);
    }
}
