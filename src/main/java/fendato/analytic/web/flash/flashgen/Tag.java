package fendato.analytic.web.flash.flashgen;

import java.io.IOException;

/**
 * An interface for Flash document tags
 */
public interface Tag {
	/**
	 * Asks this tag to write itself out with a FlashWriter.
	 * This method may throw an IOException if an output error occurs.
	 */
	public void write(FlashWriter out) throws IOException;
}
