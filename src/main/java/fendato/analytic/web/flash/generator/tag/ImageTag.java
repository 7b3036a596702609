/*
 * Encodes an AWT image as a compressed bitmap tag. writeTo first buffers the character ID, a fixed
 * format byte, the width and the height into the tag's own stream. It then grabs the pixels and
 * repacks each one as 16 bits (a zero bit followed by three 5-bit color fields), padding every row
 * to 32 bits. That block is deflated into the same stream, and AbstractTag.writeTo finally puts
 * the header in front of the buffered bytes.
 */
package fendato.analytic.web.flash.generator.tag;

import fendato.analytic.web.flash.generator.FlashOutputStream;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

/**
 * Tag for adding an image to the dictionary.
 *
 */
public class ImageTag
	extends AbstractTag {
	public ImageTag(Image img, int width, int height, int newCharacterID) {
		super((byte) 20);

		image = img;
		this.width = width;
		this.height = height;
		characterID = newCharacterID;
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
		FlashOutputStream output = getOutputStream();
		
		output.writeUI16(characterID);
		output.writeUI8(0x04);
		output.writeUI16(width);
		output.writeUI16(height);

		// Passing true for forceRGB asks for pixels in the default RGB model, taken from the width
		// by height region at the image's origin.
		PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, true);
		
		try {
			pg.grabPixels();
		}
		catch(InterruptedException exc) {
			throw new IOException("Unable to encode image data");
		}

		Object pixels = pg.getPixels();
		byte[] rgb = null;

		if(pixels instanceof byte[]) {
			rgb = (byte[]) pixels;
		}
		else {
			rgb = new byte[((int[]) pixels).length * 3];

			for(int i = 0, j = 0; i < ((int[]) pixels).length; i++, j += 3) {
				// Each int is ARGB, so shifts of 16, 8 and 0 pick out red, green and blue, and
				// alpha is dropped.
				rgb[j] = (byte) (((int[]) pixels)[i] >>> 16 & 0xFF);
				rgb[j + 1] = (byte) (((int[]) pixels)[i] >>> 8 & 0xFF);
				rgb[j + 2] = (byte) (((int[]) pixels)[i] & 0xFF);
			}
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		FlashOutputStream stream = new FlashOutputStream(new DataOutputStream(bos));
		int rowPixels = 0;

		for(int i = 0; i < rgb.length; i += 3) {
			stream.writeBit(false);
			// Only the top five bits of each channel are kept, so 0xFF becomes 31 and 0x07 becomes
			// 0.
			stream.writeBits((rgb[i] & 0xFF) >>> 3, 5);
			stream.writeBits((rgb[i + 1] & 0xFF) >>> 3, 5);
			stream.writeBits((rgb[i + 2] & 0xFF) >>> 3, 5);

			if(++rowPixels == width) {
				// Each pixel takes 16 bits, so a row of width 3 is 48 bits and gets 16 pad bits to
				// reach 64, while an even width needs no padding.
				int pad = rowPixels * 16 % 32;

				if(pad > 0) {
					stream.writeBits(0, pad);
				}

				rowPixels = 0;
			}
		}

		stream.flush();

		// The buffer holds at least 1 byte so deflate can always emit output, even when no pixels
		// were written.
		byte[] data = new byte[Math.max(bos.size(), 1)];
		Deflater defl = new Deflater(5);

		try {
			defl.setInput(bos.toByteArray());
			defl.finish();
			while(!defl.finished()) {
				// Each deflate call fills part of the buffer and returns how many compressed bytes
				// to copy into the tag stream.
				output.write(data, 0, defl.deflate(data));
			}
		}
		finally {
			defl.end();
		}

		super.writeTo(out);
	}

	private int characterID = 0;
	private Image image = null;
	private int width = 0;
	private int height = 0;
}
