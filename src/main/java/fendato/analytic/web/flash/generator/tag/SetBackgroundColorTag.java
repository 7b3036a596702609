package fendato.analytic.web.flash.generator.tag;

import java.awt.Color;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Sets the background color of the movie.
 *
 */
public class SetBackgroundColorTag
	extends AbstractTag {
	/**
	 * Create a new instance of SetBackgroundColorTag.
	 */
	public SetBackgroundColorTag(Color bgcolor) {
		// Tag code 9 sets the background color.
		super((byte) 9);
		this.bgcolor = bgcolor;
	}

	/**
	 * Write this movie element to an output stream.
	 *
	 * @param out the destination.
	 *
	 * @throws IOException if an I/O error occurs.
	 */
	public void writeTo(DataOutput out)
		throws IOException
	{
		// The color must be written before super.writeTo, which sizes the header from the body.
		getOutputStream().writeColor(bgcolor, false);

		super.writeTo(out);
	}

	private Color bgcolor;
}
