/*
 * Converts a table's painted layout into a Flash tag stream. write first emits three predefined
 * function tags. It then visits the header rows and columns plus the table region, emitting for
 * each visible cell a bordered box shape and a text field, and for header cells also a clickable
 * box and a sprite. It ends with a tag holding the bottom and right edge of every visited row and
 * column. Each shape body is built in a separate in-memory FlashWriter and copied to the output
 * after a header giving its byte length. Every definition takes its character id from the shared
 * counter ID, so the order of calls determines the ids.
 */
package fendato.analytic.web.flash.flashgen;

import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.internal.Bounds;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.Util;
import fendato.report.internal.table.SpanMap;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TableFlashElement extends FlashElement {
	
	/**
	 * Source of the cell values, styles, borders and header counts. Taken from the paintable once,
	 * in the constructor.
	 */
	private TableLens table;
	/**
	 * Provides the table region and each cell's print bounds, in points.
	 */
	private TablePaintable paintable;
	/**
	 * Merged-cell lookup. A null result means the cell is not part of a span.
	 */
	private SpanMap spanmap;
	/**
	 * The last font written as a font definition, with the id it was given. Consecutive text cells
	 * with an equal font reuse that id instead of defining the font again.
	 */
	private Font lastFont;
	private int lastFontID;
	/**
	 * Next free character id. Each writer method advances it after use, so the ids stay unique
	 * only if calls follow one another on this instance.
	 */
	private int ID;

	public TableFlashElement(TablePaintable paintable, int ID) {
		this.paintable = paintable;
		table = paintable.getTable();
		spanmap = paintable.getSpanMap();
		this.ID = ID;
	}
	
	/**
	 * Walks the cells twice. The first pass emits the cell graphics; the second records the row
	 * and column edges. Both passes use the same skipping rule, so both visit the same rows and
	 * columns.
	 */
	public void write(FlashWriter writer) throws IOException {
		String s = "";
		DataInputStream in = null;
		int numberOfTags = 0, bytesWritten = 0;
		
		// These three function tags are always written before any cell tag.
		Tag functionTag = new GetCellObjectFunctionTag();
		functionTag.write(writer);
		functionTag = new GetRowColFunctionTag();
		functionTag.write(writer);
		functionTag = new GetObjectFunctionTag();
		functionTag.write(writer);
		
		Rectangle rect = paintable.getTableRegion();

		// Covers rows 0 to rect.y+rect.height-1 and columns 0 to rect.x+rect.width-1. A true entry
		// marks a cell covered by a span anchored in an earlier row or column, so that cell is not
		// drawn again.
		boolean[][] calcedCells = new boolean[rect.y+rect.height][rect.x+rect.width];
		for(int i = 0; i < rect.y+rect.height; i++) {
			// Header rows are always visited; after them, rows before rect.y are skipped. Example:
			// with 2 header rows and rect.y = 10, rows 0, 1, 10, 11, … are visited. If the header
			// count reaches rect.y, nothing is skipped.
			if(i >= table.getHeaderRowCount() && i < rect.y) {
				i = rect.y;
			}

			for(int j = 0; j < rect.x+rect.width; j++) {
				// Applies the same skip rule to columns, using the header column count.
				if(j >= table.getHeaderColCount() && j < rect.x) {
					j = rect.x;
				}

				int align = table.getAlignment(i, j);
				Color fg = table.getForeground(i, j);
				Bounds bounds = paintable.getPrintBounds(i, j, false);
				Rectangle r = bounds.getRectangle();
				//multiply dimensions by 20 to convert points to twips (1/20ths of a pt)
				Rectangle cell = new Rectangle(r.x*20, r.y*20, r.width*20, r.height*20);

				// The marking below runs only from the span's first row (span.y == 0) or first
				// column (span.x == 0). Example: a span of height 3 reached at row 4 marks rows 5
				// and 6 in that column.
				Rectangle span = spanmap.get(i,j);

				if(span != null) {
					if(span.y == 0) {
						for(int l = 1; l < span.height; l++) {
							calcedCells[i+l][j] = true;
						}
					}
					if(span.x == 0) {
						for(int l = 1; l < span.width; l++) {
							calcedCells[i][j+l] = true;
						}
					}

					//merged cells in jfc graphics are centered, so use centered alignment
					//rather than what the getAlignment() returned
					align |= 2;
				}

				// Skips cells covered by a span and cells with zero print width.
				if(!calcedCells[i][j] && bounds.width > 0) {
					writeCellBox(writer, cell, i, j);

					//draw the cell text, leaving a margin on the right
					Rectangle text = new Rectangle(cell);
					// Removes 60 twips (3 points) from the right side of the text field.
					text.width -= 60;
					writeCellText(writer, text, i, j, align, fg);

					// A cell that is in both a header row and a header column takes the "col"
					// branch, because the row test comes first.
					if(i < table.getHeaderRowCount()) {
						writeClickableBox(writer, cell);
						writeSprite(writer, i, j, "col");
					} else if (j < table.getHeaderColCount()) {
						writeClickableBox(writer, cell);
						writeSprite(writer, i, j, "row");
					}
				}
			}
		}

		// Both arrays are sized for every row and column up to the region's end, but only the
		// visited ones are filled, in order. The remaining slots stay 0. Example: 2 header rows,
		// rect.y = 10 and height 5 give length 15 with 7 filled slots.
		int[] rowPositions = new int[rect.y+rect.height];
		int[] colPositions = new int[rect.x+rect.width];
		int index = 0;
		try {
		for(int i = 0; i < rect.y+rect.height; i++) {
			if(i >= table.getHeaderRowCount() && i < rect.y) {
				i = rect.y;
			}
			// A row's edge is the bottom of its cell in column rect.x, kept in points (not scaled
			// to twips).
			Bounds bounds = paintable.getPrintBounds(i, rect.x, false);
			Rectangle r = bounds.getRectangle();
			rowPositions[index++] = (r.y + r.height);
		}

		index = 0;
		for(int j = 0; j < rect.x+rect.width; j++) {
			if(j >= table.getHeaderColCount() && j < rect.x) {
				j = rect.x;
			}

			int i = 0;
			// Column edges are measured in row rect.y, except for a one-row table, where row 0 is
			// used.
			if(table.getRowCount() != 1) {
				i = rect.y;
			}

			Bounds bounds = paintable.getPrintBounds(i, j, false);
			Rectangle r = bounds.getRectangle();
			colPositions[index++] = (r.x + r.width);
		}

		functionTag = new DefinePositionsFunctionTag(rowPositions, colPositions);
		functionTag.write(writer);
		}catch(Exception e) {
			// An IOException passes through unchanged; any other exception is wrapped in an
			// IOException that keeps the original as its cause.
			if(e instanceof IOException) {
				throw (IOException) e;
			}
			IOException ioe = new IOException(e.toString());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * Emits a rectangle outline at r (in twips) as four straight edges: +width, +height, −width,
	 * −height. The body is written under header code 32 and uses one id, which a following
	 * writeSprite call refers back to.
	 */
	public void writeClickableBox(FlashWriter out, Rectangle r) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FlashWriter fw = new FlashWriter(os);

		int defStartLeft = (int)r.getX();
		int defStartTop = (int)r.getY();
		int defWidth = (int)r.getWidth();
		int defHeight = (int)r.getHeight();
		// Bit widths for the edge fields. Width and height are sized separately, and the negative
		// edges reuse the same widths.
		int requiredBitsForX = fw.calculateRequiredBits(defWidth);
		int requiredBitsForY = fw.calculateRequiredBits(defHeight);

		//button ids
		int upButton = 10;
		int downButton = 10;

		fw.writeWord(ID);

		//rect extent, some strangeness therein
		fw.writeRectangle(new Rectangle(defStartLeft, defStartTop, defWidth+100, defHeight+100));

		//menu button boolean and action flags
		fw.writeByte((byte)1);
		fw.writeByte((byte)0);
		fw.writeByte((byte)0);
		fw.writeByte((byte)0);
		fw.writeByte((byte)0);
		fw.writeByte((byte)0);

			//button records
			fw.writeByte((byte)2);
			fw.writeWord(upButton);
			fw.writeByte((byte)0);
			fw.writeByte((byte)0);
			fw.writeByte((byte)0);
			fw.writeByte((byte)0);

			fw.writeWord(downButton);
			fw.writeByte((byte)0);
			fw.writeByte((byte)0);
			fw.writeByte((byte)0);
			fw.writeByte((byte)0);

		/*** place object  ***/
		//no cxform
		fw.writeByte((byte)18);

		//is object
		fw.writeBit(false);
		fw.writeBit(false);

		fw.writeBit(true);

		//transform matrix
		//flags
		fw.writeBit(true);
		fw.writeBit(false);
		fw.writeBit(true);

		//number of bits for translate
		int requiredBitsForTranslate = Math.max(
			fw.calculateRequiredBits(defStartLeft),
			fw.calculateRequiredBits(defStartTop));
		fw.writeIntegerBits(requiredBitsForTranslate, 5);

		//translate values
		fw.writeIntegerBits(defStartLeft, requiredBitsForTranslate);
		fw.writeIntegerBits(defStartTop, requiredBitsForTranslate);

		/* Draw the shape */
		fw.writeBit(true);

		//draw style change left
		fw.writeBit(false);

		//draw style change fill
		fw.writeBit(true);
		fw.writeBit(true);

		//draw style change line
		fw.writeBit(true);

		// Bit counts are stored as the count minus 2 in a 4-bit field. The same convention is used
		// for every edge below.
		fw.writeIntegerBits(requiredBitsForX - 2, 4);

		//(rendered x value)
		fw.writeBit(false);
		fw.writeBit(false);
		fw.writeIntegerBits(defWidth, requiredBitsForX);

		//right+up
		fw.writeBit(false);
		fw.writeBit(false);
		fw.writeBit(true);
		fw.writeBit(true);
		fw.writeBit(false);
		fw.writeBit(false);
		fw.writeBit(true);
		fw.writeBit(true);

		//right+down
		fw.writeBit(false);
		fw.writeBit(true);
		fw.writeBit(true);

		fw.writeIntegerBits(requiredBitsForY - 2, 4);

		//(rendered y value)
		fw.writeBit(false);
		fw.writeBit(true);
		fw.writeIntegerBits(defHeight, requiredBitsForY);

		//left+down
		fw.writeBit(false);
		fw.writeBit(false);
		fw.writeBit(true);
		fw.writeBit(true);
		fw.writeBit(false);
		fw.writeBit(false);
		fw.writeBit(true);
		fw.writeBit(false);


		//left+up
		fw.writeBit(true);
		fw.writeBit(true);
		fw.writeBit(true);

		fw.writeIntegerBits(requiredBitsForX - 2, 4);

		//(rendered x value only, in negative)
		fw.writeBit(false);
		fw.writeBit(false);
		// Returns along the top edge by the negative width, so the outline goes back toward its
		// starting corner.
		fw.writeIntegerBits(-defWidth, requiredBitsForX);

		//right+up
		fw.writeBit(false);
		fw.writeBit(false);
		fw.writeBit(true);
		fw.writeBit(true);
		fw.writeBit(false);
		fw.writeBit(false);
		fw.writeBit(true);
		fw.writeBit(true);
		fw.writeBit(false);
		fw.writeBit(true);
		fw.writeBit(true);

		fw.writeIntegerBits(requiredBitsForY - 2, 4);

		//(rendered y value only, in negative)
		fw.writeBit(false);
		fw.writeBit(true);
		fw.writeIntegerBits(-defHeight, requiredBitsForY);

		// Six zero bits end the shape records.
		fw.writeIntegerBits(0, 6);
		fw.close();

		out.writeHeader(32, os.toByteArray().length);
		out.writeBytes(os.toByteArray());
		ID++;
	}

	/**
	 * Writes a one-frame definition under header code 39 from fixed bytes. It refers to its own id
	 * and to ID-1, which is the id writeClickableBox has just used, so write calls it immediately
	 * after that method.
	 */
	private void writeSprite(FlashWriter out, int row, int col, String dim) throws IOException {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FlashWriter fw = new FlashWriter(os);

		fw.writeWord(ID);

		//always have one frame
		fw.writeWord(1);

		fw.writeByte((byte)139);
		fw.writeByte((byte)6);
		fw.writeByte((byte)6);

		fw.writeWord(ID);
		fw.writeWord(ID-1);

		fw.writeByte((byte)201);
		fw.writeByte((byte)0);
		fw.writeByte((byte)0);

		fw.writeByte((byte)67);
		fw.writeByte((byte)21);

		//hasFont, hasText
		fw.writeByte((byte)128);

		fw.writeByte((byte)64);

		//textcolor, red, green, blue
		fw.writeByte((byte)0);
		fw.writeByte((byte)0);
		fw.writeByte((byte)0);

		//end of file
		fw.close();

		out.writeHeader(39, os.toByteArray().length);
		out.writeBytes(os.toByteArray());

		Object obj = table.getObject(row, col);
		String text = (obj != null) ? obj.toString() : "";

		ID++;
	}

	/**
	 * Builds a placement record under header code 26 from a symbol id, a layer and fixed flag
	 * bytes, followed by a clip action record that carries the two strings.
	 */
	private void placeSprite(FlashWriter out, int layerNumber, int symbolNumber,
					String descripText, String mouseOutText) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FlashWriter fw = new FlashWriter(os);

		//placeObject2
		fw.writeByte((byte)134);

		//symbolNumber
		fw.writeWord(symbolNumber);

		//layerNumber
		fw.writeWord(layerNumber);

		//flags (hasMouseEvents)
		fw.writeByte((byte)26);
		fw.writeByte((byte)0);
		fw.writeByte((byte)0);
		fw.writeByte((byte)0);
		fw.writeByte((byte)0);

		//unused clipdepth word
		fw.writeWord(0);

		//matrix
		fw.writeByte((byte)0);
		fw.writeByte((byte)4);

		//CXFORM
		fw.writeByte((byte)0);
		fw.writeByte((byte)0);

		//clipEventFlag
		writeClipActionRecord(fw, descripText, mouseOutText);

		fw.close();

		out.writeHeader(26, os.toByteArray().length);
		out.writeBytes(os.toByteArray());
	}


	/**
	 * Both strings are encoded as UTF-8 before writing, because the length fields written first
	 * depend on their encoded sizes. The record length is 42 plus both lengths, and the action
	 * length is 15 plus both lengths.
	 */
	private void writeClipActionRecord(FlashWriter fw, String mouseOverText,
								String mouseOutText) throws IOException {

		//encode string
		byte[] encodedFirstParamText = FlashWriter.encodeText(mouseOverText, "UTF-8");
		//encode string
		byte[] encodedClickOverText = FlashWriter.encodeText(mouseOutText, "UTF-8");

		//clipEventFlag, Key DOWN
		fw.writeByte((byte)0);
		fw.writeByte((byte)4);
		fw.writeByte((byte)0);
		fw.writeByte((byte)0);

		fw.writeLongWord(42+encodedFirstParamText.length+
				encodedClickOverText.length);

		//beginning of Action
		fw.writeByte((byte)150);

		//action length
		fw.writeWord(15+encodedFirstParamText.length+encodedClickOverText.length);

		// Each string is written between a leading zero byte and a terminating zero byte.
		fw.writeByte((byte)0);

		//end of first paramText
		fw.writeBytes(encodedFirstParamText);
		fw.writeByte((byte)0);

		//beginning of second string
		fw.writeByte((byte)0);
		fw.writeBytes(encodedClickOverText);
		fw.writeByte((byte)0);

		InputStream headerFunctionIn = null;

		//append predefined action header
		try {
			// Appends a fixed block read from a classpath resource, copied in chunks of up to 2048
			// bytes until read returns -1.
			headerFunctionIn = getClass().getResourceAsStream("/fendato/analytic/web/flash/flashgen/headerfunction.dat");

			byte[] bytes = new byte[2048];

			for(int read = headerFunctionIn.read(bytes, 0, bytes.length); read >= 0;) {
				fw.writeBytes(bytes, 0, read);
				read = headerFunctionIn.read(bytes, 0, bytes.length);
			}
		} catch(java.io.IOException e) {
			// A read failure is logged and not rethrown. The trailing bytes below are still
			// written.
			ReportLog.print(e, ReportLog.ERROR);
		} finally {
			if(headerFunctionIn != null) {
				headerFunctionIn.close();
			}
		}

		fw.writeByte((byte)0);

		//end of clipactions, 0 terminator
		fw.writeLongWord(0);
	}

	/**
	 * Defines the cell's box shape with two fills (the cell background and transparent white) and
	 * five line styles (top, left, bottom, right, invisible), then places it.
	 */
	private void writeCellBox(FlashWriter out, Rectangle cell, int row, int col) throws IOException {
		/* Declare and Define a defineShape2 for a box */

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FlashWriter fw = new FlashWriter(os);

		// A top or left border is drawn only for header rows and columns or for the first row and
		// column. In other cells that edge gets style 0x1001 with a null color, which
		// writeLineStyle outputs as transparent. There, the edge comes from the neighbouring
		// cell's own bottom or right border.
		boolean horizontalBorder = (row < table.getHeaderRowCount() ||
									row == 0);
		boolean verticalBorder = (col < table.getHeaderColCount() ||
									col == 0);

		//default to white
		Color fill = table.getBackground(row, col);
		// A null background falls back to white.
		if(fill == null) {
			fill = Color.white;
		}

		int defStartLeft = (int)cell.getX();
		int defStartTop = (int)cell.getY();
		int defWidth = (int)cell.getWidth();
		int defHeight = (int)cell.getHeight();
		fw.calculateRequiredBits(defWidth);
		fw.calculateRequiredBits(defHeight);


		int rowTopTB = table.getRowBorder(row-1, col);
		int rowBottomTB = table.getRowBorder(row, col);
		int colLeftTB = table.getColBorder(row, col-1);
		int colRightTB = table.getColBorder(row, col);

		Color rowTopColor = table.getRowBorderColor(row-1, col);
		Color rowBottomColor = table.getRowBorderColor(row, col);
		Color colLeftColor = table.getColBorderColor(row, col-1);
		Color colRightColor = table.getColBorderColor(row, col);

		if(!horizontalBorder) {
			rowTopTB = 0x1001;
			rowTopColor = null;
		}

		if(!verticalBorder) {
			colLeftTB = 0x1001;
			colLeftColor = null;
		}

		//header
		//<Rect><FillStyle><LineStyle><ShapeRecord>
		fw.writeWord(ID);
		fw.writeRectangle(new Rectangle(defStartLeft, defStartTop, defWidth+100, defHeight+100));

		/*** SHAPE HEADER ***/
		//number of fillbits and linebits
		fw.writeByte((byte)2);

		/*** SOLID FILLSTYLE ***/
		fw.writeByte((byte)0);

		fw.writeByte((byte)fill.getRed());   //red
		fw.writeByte((byte)fill.getGreen()); //green
		fw.writeByte((byte)fill.getBlue());  //blue
		fw.writeByte((byte)255); //alpha

		/*** TRANSPARENT WHITE FILLSTYLE ***/
		fw.writeByte((byte)0);
		fw.writeByte((byte)255);
		fw.writeByte((byte)255);
		fw.writeByte((byte)255);
		fw.writeByte((byte)0);

		/*** NUMBER OF LINESTYLES ***/
		fw.writeByte((byte)5);

		//horizontalTop line style
		writeLineStyle(fw, rowTopTB, rowTopColor);

		//verticalLeft linestyle
		writeLineStyle(fw, colLeftTB, colLeftColor);

		//horizontalBottom line style
		writeLineStyle(fw, rowBottomTB, rowBottomColor);

		//verticalRight linestyle
		writeLineStyle(fw, colRightTB, colRightColor);

		//invisible line style
		//LINESTYLENUM 0=none, 1=hori top, 2=vert left,
		//	3=hori bottom, 4=vert right
		writeLineStyle(fw, 0, null);

		// <ShapeRecords>
		int requiredFillBitsForSelColor = fw.calculateRequiredBits(4);

		fw.writeByte((byte)(0x20 | requiredFillBitsForSelColor));

		// top
		writeBorder(fw, defStartLeft, defStartTop, defWidth, rowTopTB, 1, 5, requiredFillBitsForSelColor, true);

		// left
		writeBorder(fw, defStartLeft, defStartTop, defHeight, colLeftTB, 2, 5, requiredFillBitsForSelColor, false);

		// bottom
		writeBorder(fw, defStartLeft, defStartTop+defHeight, defWidth, rowBottomTB, 3, 5, requiredFillBitsForSelColor, true);

		// right
		writeBorder(fw, defStartLeft+defWidth, defStartTop, defHeight, colRightTB, 4, 5, requiredFillBitsForSelColor, false);

		// end of shape records, integer field len 6, %000000
		fw.writeIntegerBits(0, 6);


		/*** END OF DATAFILE ***/
		fw.close();
		out.writeHeader(32, os.toByteArray().length);
		out.writeBytes(os.toByteArray());

		// Both arguments equal the shape's id, because the post-increment returns the old value.
		// Together with the increment below, each box uses two ids.
		Tag boxTag = new PlaceObject2Tag(ID, ID++);
		boxTag.write(out);
		ID++;
	}

	/**
	 * Writes one line style: a width in twips from the border value, then RGBA. A null color or
	 * style 0 gives fully transparent white.
	 */
	private void writeLineStyle(FlashWriter fw, int lineStyle, Color lineColor) throws IOException {

		//1/20ths of a point
		fw.writeWord(FlashWriter.getBorderWidthInTwips(lineStyle));

		if(lineColor == null || lineStyle == 0) {
			//No line at all
			fw.writeByte((byte)255);
			fw.writeByte((byte)255);
			fw.writeByte((byte)255);
			fw.writeByte((byte)0);
		} else {
			fw.writeByte((byte)lineColor.getRed());
			fw.writeByte((byte)lineColor.getGreen());
			fw.writeByte((byte)lineColor.getBlue());
			fw.writeByte((byte)255);
		}
	}

	/*
	 * lineStyle: 1 = top, 2 = left, 3 = bottom, 4 = right;
	 * numberOfBits is the line style used for the gaps of dashed borders
	 */
	private void writeBorder(FlashWriter fw, int defStartLeft, int defStartTop,
							int defDimension, int border, int lineStyle,
							int numberOfBits, int requiredFillBitsForSelColor, boolean left_right)
									throws IOException {
		// Bit 0x2000 gives a double line: two strokes 40 twips apart, offset downward for
		// horizontal edges and rightward for vertical ones. Only the first stroke is written with
		// moveTo set to true.
		if((border & 0x2000) != 0) {
			writeBorder0(fw, defStartLeft, defStartTop, defDimension, lineStyle,
							requiredFillBitsForSelColor, left_right, true);

			if(left_right) {
				writeBorder0(fw, defStartLeft, defStartTop + 40, defDimension, lineStyle,
							requiredFillBitsForSelColor, left_right, false);
			} else {
				writeBorder0(fw, defStartLeft + 40, defStartTop, defDimension, lineStyle,
							requiredFillBitsForSelColor, left_right, false);
			}
		} else if((border & 0xf0) != 0) {
			final boolean left_right2 = true;
			boolean toggle = true;

			int dash_len = (border & 0xf0) >> 4;
			dash_len *= 20;
			dash_len += 5;

			if(left_right) {
				float num = defStartLeft + defDimension;

				for(int x = defStartLeft; x <= num; x += dash_len) {
					// The last segment is clipped to the edge's end. When x lands exactly on the
					// end, a zero-length segment is still written.
					int len = (int) Math.min(dash_len, num - x);
					writeBorder0(fw, x, defStartTop, len,
								 toggle ? lineStyle : numberOfBits,
								 requiredFillBitsForSelColor, left_right, left_right2);
					toggle = !toggle;
				}
			} else {
				float num = defStartTop + defDimension;

				for(int y = defStartTop; y <= num; y += dash_len) {
					int len = (int) Math.min(dash_len, num - y);
					writeBorder0(fw, defStartLeft, y, len,
								 toggle ? lineStyle : numberOfBits,
								 requiredFillBitsForSelColor, left_right, left_right2);
					toggle = !toggle;
				}
			}
		} else {
			// Borders with neither flag are drawn as one solid stroke.
			writeBorder0(fw, defStartLeft, defStartTop, defDimension, lineStyle,
							requiredFillBitsForSelColor, left_right, true);
		}
	}

	/**
	 * Writes one style-change record that moves to (defStartLeft, defStartTop) and selects
	 * lineStyle, followed by one straight edge of defDimension. The edge runs along x when
	 * left_right is true and along y otherwise. selColor is the bit width of the style index.
	 */
	private void writeBorder0(FlashWriter fw, int defStartLeft, int defStartTop,
							int defDimension, int lineStyle,
							int selColor, boolean left_right, boolean moveTo)
							throws IOException {
		fw.writeBit(false);
		fw.writeBit(false);

		fw.writeBit(true);

		//draw style change left
		fw.writeBit(true);

		//draw style change fill
		fw.writeBit(false);
		fw.writeBit(true);

		int requiredBits = Math.max(
			fw.calculateRequiredBits(defStartLeft),
			fw.calculateRequiredBits(defStartTop));
		// The move coordinates share one bit width, stored in 5 bits, as in writeClickableBox.
		fw.writeIntegerBits(requiredBits, 5);

		fw.writeIntegerBits(defStartLeft, requiredBits);
		fw.writeIntegerBits(defStartTop, requiredBits);

		fw.writeIntegerBits(moveTo ? 1 : 2, 2);

		fw.writeIntegerBits(lineStyle, selColor);

		//draw style change top bit
		fw.writeBit(true);

		//draw style change bottom bit, has new stylesd
		fw.writeBit(true);

		int requiredBitsForDefDimension = fw.calculateRequiredBits(defDimension);

		// The edge length's bit count is stored minus 2 in 4 bits.
		fw.writeIntegerBits(requiredBitsForDefDimension-2, 4);

		fw.writeBit(false);
		fw.writeBit(!left_right);

		fw.writeIntegerBits(defDimension, requiredBitsForDefDimension);
	}

	private void writeCellText(FlashWriter out, Rectangle cell, int row, int col,
		int align, Color fgcolor) throws IOException {
		Font font = table.getFont(row, col);
		int textAlign = 0;

		// Maps the alignment flags to a text alignment code. Flag 4 or 0x80 gives 1; otherwise
		// flag 2 gives 2; otherwise 0. Merged cells, which write forces to include flag 2, get 2
		// unless flag 4 or 0x80 is also set.
		if ((align & 4) == 0 && (align & 0x80) == 0) {
			if ((align & 2) != 0) {
				textAlign = 2;
			}
		} else {
			textAlign = 1;
		}

		if(font == null) {
			font = Util.DEFAULT_FONT;
		}

		// A font definition is written, using one id, only when this cell's font differs from the
		// last one defined. Reordering cell output therefore changes which fonts are redefined.
		if(lastFont == null || !lastFont.equals(font)) {
			Tag tag = new DefineFont2Tag(font, ID);
			tag.write(out);
			lastFont = font;
			lastFontID = ID;
			ID++;
		}

		Object obj = table.getObject(row, col);
		// A null cell value produces no text field and uses no id. The field name joins row and
		// column, for example "box3_0".
		if(obj != null) {
			Tag edit = new DefineEditTextTag(obj.toString(), lastFont, lastFontID, ID++,
					cell, fgcolor, (byte)textAlign, "box" + row + "_" + col);
			edit.write(out);
		}
	}

	/**
	 * Draws one horizontal or vertical line. Inputs are in points and are scaled by 20 to twips.
	 * Non-positive x1 or y1 becomes 20 twips, and the length is reduced by 20 twips. The line is
	 * written under header code 2 and placed.
	 */
	private void writeLine(FlashWriter out, int x1, int y1, int x2, int lineStyle,
						   Color lineColor, boolean y) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FlashWriter fw = new FlashWriter(os);

		fw.writeWord(ID);

		x1 = x1 > 0 ? (x1*20) : 20;
		y1 = y1 > 0 ? (y1*20) : 20;
		x2 = (x2*20) - 20;

		int bounds = FlashWriter.calculateRequiredBits(x2);
		fw.writeRectangle(new Rectangle(x1, y1, x2+100, x2+100));

		//no fill styles
		fw.writeByte((byte)0);

		//one linestyle
		fw.writeByte((byte)1);

		//line width, 1/20 of a pt
		fw.writeWord(lineStyle);

		fw.writeByte((byte)lineColor.getRed());
		fw.writeByte((byte)lineColor.getGreen());
		fw.writeByte((byte)lineColor.getBlue());
		fw.writeByte((byte)1);

		//moveTo
		fw.writeBit(false);
		fw.writeBit(false);
		//straight edge follows
		fw.writeBit(true);

		fw.writeBit(false);
		fw.writeBit(false);
		fw.writeBit(true);

		//shape records
		int requiredBits = Math.max(fw.calculateRequiredBits(x1),
									fw.calculateRequiredBits(y1));
		fw.writeIntegerBits(requiredBits, 5);
		fw.writeIntegerBits(x1, requiredBits);
		fw.writeIntegerBits(y1, requiredBits);

		fw.writeBit(true);
		fw.writeBit(true);
		fw.writeBit(true);

		requiredBits = fw.calculateRequiredBits(x2);

		//four bits for numfieldbits
		fw.writeIntegerBits(requiredBits-2, 4);

		fw.writeBit(false);
		//line is: false == horizontal, true == vertical
		fw.writeBit(y);

		fw.writeIntegerBits(x2, requiredBits);

		//end of shapedef, 0 terminator
		fw.writeIntegerBits(0, 6);

		fw.close();

		out.writeHeader(2, os.toByteArray().length);
		out.writeBytes(os.toByteArray());

		// As in writeCellBox, both arguments are the line's id, and the id counter advances by two
		// in total.
		Tag lineTag = new PlaceObject2Tag(ID, ID++);
		lineTag.write(out);
		ID++;
	}
}
