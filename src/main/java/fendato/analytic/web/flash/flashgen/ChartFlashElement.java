package fendato.analytic.web.flash.flashgen;

import fendato.report.Painter;
import fendato.report.internal.ChartPainterPaintable;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/*
 * Writes a chart to Flash as an image with one clickable sprite per
 * chart shape.
 */
public class ChartFlashElement extends FlashElement {
	/**
	 * ID is the first character ID this element may use. write() consumes IDs from it upward.
	 */
	public ChartFlashElement(ChartPainterPaintable chart, int ID) {
		this.chart = chart;
		this.ID = ID;
	}
	
	@Override
	public void write(FlashWriter out) throws IOException {
		Rectangle dim = chart.getBounds();

		writeImage(chart.preparePainter(),
				new Dimension(dim.width, dim.height));

		new GetObjectChartFunctionTag().write(out);
		new DefineBitsJPEG2Tag(image, ID).write(out);
		// The image tag uses ID; ID + 1 is skipped.
		ID += 2;
		
		Enumeration ee = chart.getChartShapes();

		while(ee.hasMoreElements()) {
			ChartPainterPaintable.ChartShapeHolder holder = (ChartPainterPaintable.ChartShapeHolder)ee.nextElement();
			Shape[] shapes = holder.getShapes();

			for(int i = 0; i < shapes.length; ++i) {
				Shape shp = shapes[i];

				// Each shape gets character ID ID and its sprite gets ID + 1, so every shape
				// consumes two IDs.
				if(shp instanceof Rectangle) {
					writeRectangle(out, (Rectangle) shp, ID);
				} 
				
				else if(shp instanceof Polygon) {
					writePolygon(out, (Polygon) shp, ID);
				}
				
				// Sprite name is "dataset,xlabel.index", or "xlabel.index" when there is no
				// dataset label, for example "Sales,Q1.0".
				writeSprite(out, ID, ID + 1, 
						(holder.getDatasetLabel() == null ? "" : 
								holder.getDatasetLabel() + ",") + holder.getXLabel() 
						+ "." + i);
				ID += 2;
			}
		}
	}
	
	/**
	 * Write rectangle to flash.
	 */
	public void writeRectangle(FlashWriter fw, Rectangle rect, int ID) throws IOException {
		// The tag body is built in a separate buffer because the tag header written last needs its
		// byte length.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FlashWriter sw = new FlashWriter(baos);

		// Chart coordinates map to Flash as x*15.85-500 and y*15-2150; x=100 gives 1085 and y=200
		// gives 850.
		int x = (int) (rect.getX() * xmult + xoffset);
		int width = (int) (rect.getWidth() * xmult);
		int y = (int) (rect.getY() * ymult - yoffset);
		int height = (int) (rect.getHeight() * ymult);

		int xbits = FlashWriter.calculateRequiredBits(width);
		int ybits = FlashWriter.calculateRequiredBits(height);
		int lineID = 10;
		int fillID = 10;

		sw.writeWord(ID);
		// Bounds are padded by 100 units in each dimension beyond the scaled size.
		sw.writeRectangle(new Rectangle(x, y, width + 100, height + 100));
		sw.writeByte((byte) 0x01); // only one fill style
		{
			// fill style #1, solid color
			sw.writeByte((byte) 0x00); // solid color
			sw.writeByte((byte) 0x00); // R
			sw.writeByte((byte) 0x00); // G
			sw.writeByte((byte) 0x00); // B
			sw.writeByte((byte) 0x00); // A
		}
		sw.writeByte((byte) 0x02); // two line styles
		{
			// Line style #1
			sw.writeWord(lineID); // line width
			sw.writeByte((byte) 0x00); // R
			sw.writeByte((byte) 0x00); // G
			sw.writeByte((byte) 0x00); // B
			sw.writeByte((byte) 0x00); // A

			// Line style #2
			sw.writeWord(fillID); // line width
			sw.writeByte((byte) 0x00); // R
			sw.writeByte((byte) 0x00); // G
			sw.writeByte((byte) 0x00); // B
			sw.writeByte((byte) 0x00); // A
		}

		// Two line styles need a two-bit line index, whereas one fill style fits in one bit.
		sw.writeByte((byte) 0x12); // fill and line index bit counts

		// style change record flags
		sw.writeBit(false);
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeBit(true);
		sw.writeBit(false);
		sw.writeBit(true);

		//move to
		int positionBits = Math.max(FlashWriter.calculateRequiredBits(x),
				FlashWriter.calculateRequiredBits(y));
		// The bit count is stored in a 5-bit field, so it must fit in 0 to 31.
		sw.writeIntegerBits(positionBits, 5);
		sw.writeIntegerBits(x, positionBits);
		sw.writeIntegerBits(y, positionBits);
		
		// styles and the four straight edges
		sw.writeBit(true);
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeBit(true);
		sw.writeBit(true);
		// The edge bit count is stored minus 2.
		sw.writeIntegerBits(xbits - 2, 4);

		sw.writeBit(false);
		sw.writeBit(false);
		sw.writeIntegerBits(width, xbits);

		sw.writeBit(false);
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeBit(true);
		sw.writeBit(false);
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeBit(true);
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeBit(true);

		sw.writeIntegerBits(ybits - 2, 4);

		
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeIntegerBits(height, ybits);
		
		sw.writeBit(false);
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeBit(true);
		sw.writeBit(false);
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeBit(false);

		sw.writeBit(true);
		sw.writeBit(true);
		sw.writeBit(true);

		sw.writeIntegerBits(xbits - 2, 4);

		sw.writeBit(false);
		sw.writeBit(false);
		// The negative width and height edges bring the outline back to the move-to point, closing
		// it.
		sw.writeIntegerBits(-width, xbits);

		sw.writeBit(false);
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeBit(true);
		sw.writeBit(false);
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeBit(true);
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeBit(true);
		sw.writeIntegerBits(ybits - 2, 4);

		
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeIntegerBits(-height, ybits);

		
		// Six zero bits form the end-of-shape record.
		sw.writeIntegerBits(0, 6);
		sw.close();
		
		fw.writeHeader(32 /* DefineShape3 */, baos.toByteArray().length);
		fw.writeBytes(baos.toByteArray());
	}
	
	/**
	 * Write a polygon to flash.
	 */
	public void writePolygon(FlashWriter fw, Polygon poly, int ID) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FlashWriter sw = new FlashWriter(baos);

		Rectangle dim = poly.getBounds();
		// Scaling and offsets match writeRectangle so shapes line up with the image.
		int x = (int) (dim.getX() * xmult + xoffset);
		int width = (int) (dim.getWidth() * xmult);
		int y = (int) (dim.getY() * ymult - yoffset);
		int height = (int) (dim.getHeight() * ymult);

		int lineID = 10;

		sw.writeWord(ID);
		sw.writeRectangle(new Rectangle(x, y, width + 100, height + 100));
		sw.writeByte((byte) 0x01); // only one fill style
		{
			// fill style #1, solid color
			sw.writeByte((byte) 0x00); // solid color
			sw.writeByte((byte) 0x00); // R
			sw.writeByte((byte) 0x00); // G
			sw.writeByte((byte) 0x00); // B
			sw.writeByte((byte) 0x00); // A
		}
		sw.writeByte((byte) 0x01); // one line style
		{
			// Line style #1
			sw.writeWord(lineID); // line width
			sw.writeByte((byte) 0x00); // R
			sw.writeByte((byte) 0x00); // G
			sw.writeByte((byte) 0x00); // B
			sw.writeByte((byte) 0x00); // A
		}
		
		sw.writeByte((byte) 0x11); // fill and line index bit counts

		// style change record flags
		sw.writeBit(false);
		sw.writeBit(false);
		sw.writeBit(true);
		sw.writeBit(true);
		sw.writeBit(false);
		sw.writeBit(true);

		//move to
		int x1 = (int) (poly.xpoints[0] * xmult + xoffset);
		int y1 = (int) (poly.ypoints[0] * ymult - yoffset);

		int positionBits = Math.max(FlashWriter.calculateRequiredBits(x1),
				FlashWriter.calculateRequiredBits(y1));
		sw.writeIntegerBits(positionBits, 5);
		sw.writeIntegerBits(x1, positionBits);
		sw.writeIntegerBits(y1, positionBits);
		
		sw.writeBit(true);
		sw.writeBit(true);

		// one straight edge per pair of consecutive points, then one back to the first point
		for(int i = 1; i <= poly.npoints; ++i) 
		{
			// Edges are deltas, so the offsets cancel and are omitted. Deltas between truncated
			// points also keep the accumulated position from drifting.
			int x2 = (int) (poly.xpoints[i - 1] * xmult);
			int y2 = (int) (poly.ypoints[i - 1] * ymult);
			int x3 = (int) (poly.xpoints[i % poly.npoints] * xmult);
			int y3 = (int) (poly.ypoints[i % poly.npoints] * ymult);
			int dx = x3 - x2;
			int dy = y3 - y2;
			if(i == poly.npoints && dx == 0 && dy == 0) break;
			int bits = Math.max(FlashWriter.calculateRequiredBits(dx),
					FlashWriter.calculateRequiredBits(dy));

			sw.writeBit(true); 
			sw.writeBit(true); 
			// The stored bit count is bits minus 2.
			sw.writeIntegerBits(bits - 2, 4);
			sw.writeBit(true); 

			sw.writeIntegerBits(dx, bits);
			sw.writeIntegerBits(dy, bits);
		}

		sw.writeIntegerBits(0, 6);
		sw.close();

		fw.writeHeader(32 /* DefineShape3 */, baos.toByteArray().length);
		fw.writeBytes(baos.toByteArray());
	}
	
	/**
	 * Defines a sprite that manipulates a shape.
	 */
	private void writeSprite(FlashWriter fw, int characterID, 
			int spriteID, String name) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FlashWriter sw = new FlashWriter(baos);

		// output the sprite definition
		sw.writeWord(spriteID); // the id
		sw.writeWord(1); // frame count
		{
			// PlaceObject2 tag header and flags
			sw.writeByte((byte) 0x8b);
			sw.writeByte((byte) 0x06);
			sw.writeByte((byte) 0x06);
			{
				// Each sprite uses two depths from the shared counter: one here and one where it
				// is placed, so the first sprite uses depths 1 and 2.
				sw.writeWord(depth++);
				sw.writeWord(characterID);

				// matrix
				sw.writeByte((byte) 0xc9);
				sw.writeByte((byte) 0x00);
				sw.writeByte((byte) 0x00);
				sw.writeByte((byte) 0x43);
				sw.writeByte((byte) 0x15);
				sw.writeByte((byte) 0x80);
			}
			// ShowFrame tag
			sw.writeByte((byte) 0x40);
			sw.writeByte((byte) 0x00);
		}
		// End tag
		sw.writeByte((byte) 0x00);
		sw.writeByte((byte) 0x00);

		sw.close();

		fw.writeHeader(39 /* DefineSprite */, baos.toByteArray().length);
		fw.writeBytes(baos.toByteArray());

		placeSprite(fw, spriteID, depth++, name);
	}
	
	/**
	 * Places a sprite at the given depth with a click action.
	 */
	private void placeSprite(FlashWriter fw, int spriteID, int depth, String name) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FlashWriter sw = new FlashWriter(baos);

		// flags: clip actions, matrix, character
		sw.writeByte((byte) 0x86);
		sw.writeWord(depth);
		sw.writeWord(spriteID);
		{
			// matrix
			sw.writeByte((byte) 0x1A);
		}
		sw.writeByte((byte) 0x23);
		sw.writeByte((byte) 0x04);
		sw.writeByte((byte) 0x88);

		sw.writeByte((byte) 0x00);
		sw.writeWord(0); // reserved
		sw.writeByte((byte) 0x00); // all event flags
		sw.writeByte((byte) 0x04);
		sw.writeByte((byte) 0x00);
		sw.writeByte((byte) 0x00);
		

		writeClipActionRecord(sw, name);

		sw.close();

		fw.writeHeader(26 /* PlaceObject2 */, baos.toByteArray().length);
		fw.writeBytes(baos.toByteArray());
	}
	
	private static void writeClipActionRecord(FlashWriter fw, String name) 
			throws IOException {
		// Lengths below count the encoded bytes, not characters, so multibyte names size
		// correctly.
		byte[] coding = FlashWriter.encodeText(name, "UTF-8");
		
		// input event flags
		fw.writeByte((byte) 0x00);
		fw.writeByte((byte) 0x04);
		fw.writeByte((byte) 0x00);
		fw.writeByte((byte) 0x00);
		
		// size of the actions
		fw.writeLongWord(39 + coding.length);
		
		// push
		fw.writeByte((byte) 0x96);
		// Type byte, four letters and terminator: 1+4+1 = 6.
		fw.writeWord(6);

		// push var as string 
		fw.writeByte((byte) 0x00); // string type
		fw.writeByte((byte) 't');
		fw.writeByte((byte) 'h');
		fw.writeByte((byte) 'i');
		fw.writeByte((byte) 's');
		fw.writeByte((byte) 0x00); // end of string

		// get var
		fw.writeByte((byte) 0x1C);
		
		// push
		fw.writeByte((byte) 0x96);
		// Type byte, "_parent" and terminator: 1+7+1 = 9.
		fw.writeWord(9);
		
		// push var as string 
		fw.writeByte((byte) 0x00); // string type
		fw.writeByte((byte) '_');
		fw.writeByte((byte) 'p');
		fw.writeByte((byte) 'a');
		fw.writeByte((byte) 'r');
		fw.writeByte((byte) 'e');
		fw.writeByte((byte) 'n');
		fw.writeByte((byte) 't');
		fw.writeByte((byte) 0x00); // end of string
		
		// get member
		fw.writeByte((byte) 0x4E);	

		
		// push member name and value
		fw.writeByte((byte) 0x96);
		// Type, "clicked" and terminator (9 bytes), then type, the name and terminator (2 bytes
		// plus the name): 11 + name length.
		fw.writeWord(11 + coding.length);
     	
		fw.writeByte((byte) 0x00); // string type

		fw.writeByte((byte) 'c');
		fw.writeByte((byte) 'l');
		fw.writeByte((byte) 'i');
		fw.writeByte((byte) 'c');
		fw.writeByte((byte) 'k');
		fw.writeByte((byte) 'e');
		fw.writeByte((byte) 'd');
		
		fw.writeByte((byte) 0x00); // end of string
		fw.writeByte((byte) 0x00); // string type
		fw.writeBytes(coding);
		
		fw.writeByte((byte) 0x00); // end of string
		
		// set member
		fw.writeByte((byte) 0x4F);

		// end of actions
		fw.writeByte((byte) 0x00);
		
		// end of clip actions
		fw.writeLongWord(0);
	}

	/**
	 * Paints the chart into an image on a white background.
	 */
	private void writeImage(Painter painter, Dimension dim) {
		// Clicks set "_parent.clicked" to the sprite name through the actions above, while the
		// visible chart is this flat image.
		Image img = Tool.createImage(dim.width, dim.height, false);
		Graphics g = img.getGraphics();
		Color old = Color.black;

		// fill with white background color
		g.setColor(Color.white);
		g.fillRect(0, 0, dim.width, dim.height);
		// The painter starts drawing in black.
		g.setColor(old);
		
		painter.paint(g, 0, 0, dim.width, dim.height);
		g.dispose();

		this.image = img;
	}

	private Image image;
	private int depth = 1;
	private ChartPainterPaintable chart;
	private int ID;
	
	// coordinate transformation
	private double xmult = 15.85;
	private double xoffset = -500;//x*xmult+xoffset = Flash x
	private double ymult = 15;
	private double yoffset = 2150;//y*ymult-yoffset = Flash y

}
