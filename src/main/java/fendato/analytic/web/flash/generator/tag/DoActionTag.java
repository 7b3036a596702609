package fendato.analytic.web.flash.generator.tag;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Tag holding a block of actions.
 *
 */
public class DoActionTag
	extends AbstractTag
{
	/**
	 * Create a new instance of DoActionTag.
	 */
	public DoActionTag() {
		// Tag code 12 identifies an action block.
		super((byte) 12);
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
		// The body must be complete before super.writeTo, which reads it to size the header.
		getOutputStream().writeUI8(0);

		super.writeTo(out);
	}
}
