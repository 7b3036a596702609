package fendato.analytic.web.flash.generator.tag;

import fendato.analytic.web.flash.generator.AbstractFlashWritable;
import fendato.analytic.web.flash.generator.FlashOutputStream;
import fendato.analytic.web.flash.generator.Tag;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Abstract implementation of the Tag interface.
 *
 */
public abstract class AbstractTag
	extends AbstractFlashWritable
	implements Tag {
	/**
	 * Create a new instance of AbstractTag.
	 *
	 * @param tagCode the tag code.
	 */
	public AbstractTag(byte tagCode) {
		this.tagCode = tagCode;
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
		// Flush the tag's body stream first so everything written to it is included in the bytes
		// read next.
		getOutputStream().flush();

		byte[] bytes = getDataBytes();
		FlashOutputStream flashout = new FlashOutputStream(out);

		// The short header packs the tag code into the upper 10 bits and the length into the low
		// 6, e.g. code 9 with 3 bytes gives 9 << 6 | 3 = 579.
		if(bytes.length < 0x003e) {
			flashout.writeUI16(tagCode << 6 | bytes.length);
		}
		else {
			// Lengths from 0x3e up use the 0x3f marker, followed by the full 32-bit length.
			flashout.writeUI16(tagCode << 6 | 0x003f);
			flashout.writeUI32(bytes.length);
		}

		flashout.write(bytes);
		flashout.flush();
	}

	/**
	 * Get the tag code.
	 */
	public byte getTagCode() {
		return tagCode;
	}

	private byte tagCode = (byte) 0x0000;
}
