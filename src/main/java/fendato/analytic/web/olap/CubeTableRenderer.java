/*
 * Renders an OLAP cube table as XML for a web client. Callers first pass in, through setters, the
 * paintables, the display type and three maps from cell rectangles to data refs; writeXML then
 * reads this shared state. writeXML takes the last TablePaintable as the grid and writes a
 * cubeElement with column widths, rows and cells. Each cell carries its span, the name of the
 * matching data ref, its text twice in CDATA, and its data path. When more than one paintable is
 * present, the second one is drawn as a chart twice: a translucent copy is cached as the element's
 * background image, and an opaque copy follows as a chartImage element.
 */
package fendato.analytic.web.olap;

import fendato.report.Paintable;
import fendato.report.TableDataPath;
import fendato.report.TableLens;
import fendato.report.internal.Bounds;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.binding.MeasureRef;
import fendato.report.internal.olap.OlapBindingState;
import fendato.report.internal.olap.OlapRenderer;
import fendato.sree.internal.SUtil;
import fendato.sree.web.RepletService;
import fendato.sree.web.ServiceRequest;
import fendato.uql.erm.DataRef;
import fendato.uql.util.LevelValue;
import fendato.util.Tool;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.Map;

/**
 * CubeTableRenderer, a cube table rederer contains paintables and data.
 *
 */
public class CubeTableRenderer implements OlapRenderer {
    /**
     * Create CubeTableRenderer.
     * @param request the repet request.
     */
    public CubeTableRenderer(fendato.sree.web.ServiceRequest request) {
		this.request = request;
    }

    /**
     * Set the table paintables.
     * @param bands the paintables.
     */
    public void setPaintables(fendato.report.Paintable[] bands) {
		this.paintables = bands;
    }

    /**
     * Set the olap binding meta data.
     */
    public void setBindingState(fendato.report.internal.olap.OlapBindingState state) {
		this.state = state;
    }

    /**
     * Set row header position map <code>Map&lt;Rectangle, DataRef&gt;</code>.
     */
    public void setRowHeaderAreas(Map areas) {
		this.rareas = areas;
    }

    /**
     * Set display type. The diaplsy type is defined in
     * <tt>OlapRenderer</tt>.
     * @param type the table display type, like table, x/y chart or polar.
     * @see fendato.report.internal.olap.OlapRenderer
     */
    public void setDisplayType(int type) {
		this.type = type;
    }

    /**
     * Set column header position map <code>Map&lt;Rectangle, DataRef&gt;</code>.
     */
    public void setColumnHeaderAreas(Map areas) {
		this.careas = areas;
    }

    /**
     * Set measure position map <code>Map&lt;Rectangle, DataRef&gt;</code>.
     */
    public void setMeasureAreas(Map areas) {
		this.mareas = areas;
    }

    /**
     * Get the requested visible size.
     * @return the requested visible size.
     */
    public Dimension getVisibleSize() {
		// The size is fixed and does not depend on the paintables.
		return new Dimension(533, 424);
    }

    /**
     * Write the table layout and data as xml.
     * @param writer the destination.
     */
    public void writeXML(PrintWriter writer) {
		TablePaintable table = null;
		fendato.report.TableLens tlens = null;

		// The loop does not stop at the first match, so the last TablePaintable in the array wins.
		for(int i = 0; paintables != null && i < paintables.length; i++) {
			if(paintables[i] instanceof TablePaintable) {
				table = (TablePaintable)paintables[i];
			}
		}

		if(table != null) {
			tlens = table.getTable();
		}

		// With no table, or a table that has no lens, an empty cubeElement is written and no chart
		// is produced.
		if(tlens == null) {
			writer.print("<cubeElement/>");
			 return;
		}

		writer.print("<cubeElement type = \"" + type +
			"\" headerRows=\"");
		writer.print(tlens.getHeaderRowCount());
		writer.print("\" headerCols=\"");
		writer.print(tlens.getHeaderColCount());
		writer.print("\"");

		// The cast needs paintables[1] to be a PainterPaintable whenever there are two or more
		// paintables.
		if(paintables != null && paintables.length > 1) {
			// chart paintable
			RepletService repletService = fendato.sree.web.RepletService
							.getRepletService();
			String uri = repletService.getResourceURI(request.getLinkURI());
			Image img = createChartImage((PainterPaintable) paintables[1], true);

			uri += SUtil.getConcat(uri) + "op=imagefile&ImageType=jpeg&name=" +
				repletService.cacheImage(img, "jpeg");
			// Ampersands in the query are escaped because the URI is placed inside an XML
			// attribute.
			writer.print(" bgImage=\"" + uri.replace("&", "&amp;") + "\" bgWidth=\"" +
				((BufferedImage) img).getWidth() + "\" bgHeight=\"" +
				((BufferedImage) img).getHeight() + "\"");
		}

		writer.print(">");

		writer.print("<columns>");

		for(int i = 0; tlens != null && i < tlens.getColCount(); i++) {
			writer.print("<column width=\"");
			int w = (int)table.getColWidth(i);
			// constrain max col width to 300
			w = (w > 300) ? 300 : w;
			// A column reported as 420 wide is written as 300, and one of 120 stays 120.
			writer.print(w);
			writer.print("\"></column>");
		}

		writer.print("</columns>");

		writer.print("<rows>");

		for(int i = 0; tlens != null && i < tlens.getRowCount(); i++) {
			writer.print("<row height=\"");
			writer.print((int) table.getRowHeight(i));
			writer.print("\">");

			for(int j = 0; j < tlens.getColCount(); j++) {
				Dimension span = tlens.getSpan(i, j);

				// A null span is written as colspan and rowspan 0.
				if(span == null) {
						span = new Dimension(0, 0);
				}

				Bounds obnd = table.getCellBounds(i, j, false);
				// The maps are keyed by Rectangle, so a cell matches only if its bounds equal a
				// stored rectangle exactly. Row areas are tried first, then column areas, then
				// measure areas, and a blank MeasureRef is the fallback. All three maps must be
				// set before writeXML runs.
				DataRef rref = (DataRef) rareas.get(obnd.getRectangle());

				if(rref == null) {
					rref = (DataRef) careas.get(obnd.getRectangle());
				}

				if(rref == null) {
					rref = (DataRef) mareas.get(obnd.getRectangle());
				}

				if(rref == null) {
					rref = new MeasureRef();
				}

				TableDataPath path = table.getTable().getDescriptor()
							  .getCellDataPath(i, j);

				writer.print("<cell colspan=\"");
				writer.print(span.width);
				writer.print("\" rowspan=\"");
				writer.print(span.height);
				writer.print("\" dataref=\"");
				writer.print(rref.getName());
				writer.print("\">");

				writer.print("<data>");
				Object val = tlens.getObject(i, j);
				// Level values are written by their description rather than by their raw value.
				String sval = val instanceof LevelValue ?
					((LevelValue) val).getDescription() : Tool.toString(val);

				writer.print("<![CDATA[" + escapeCDATA(sval) + "]]>");
				writer.print("</data>");

				writer.print("<value>");
				writer.print("<![CDATA[" + escapeCDATA(sval) + "]]>");
				writer.print("</value>");
				path.writeXML(writer);

				writer.print("</cell>");
			}

			writer.print("</row>");
		}

		writer.print("</rows>");
		writer.println("</cubeElement>");

		// chart paintable
		if(paintables != null && paintables.length > 1) {
			// This second rendering is opaque, unlike the translucent background image written in
			// the opening tag.
			Image img = createChartImage((PainterPaintable) paintables[1], false);
			RepletService repletService = fendato.sree.web.RepletService
							.getRepletService();
			String uri = repletService.getResourceURI(request.getLinkURI());

			uri += SUtil.getConcat(uri) + "op=imagefile&ImageType=jpeg&name=" +
				repletService.cacheImage(img, "jpeg");
			writer.print("<chartImage width=\"" + ((BufferedImage) img).getWidth() +
				"\" height=\"" + ((BufferedImage) img).getHeight() + "\">");
			writer.print(uri);
			writer.println("</chartImage>");
		}
    }

    /**
     * Split any CDATA end marker so the text cannot close the section.
     */
    private static String escapeCDATA(String str) {
		// For example, "a]]>b" becomes "a]]]]><![CDATA[>b", which closes the section after "]]"
		// and reopens it before ">". A null stays null, and concatenating it into the output
		// prints "null".
		return str == null ? null : str.replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Create a chart image.
     */
    private Image createChartImage(PainterPaintable painterObj, boolean hasTrasparentBack) {
    	// Moving the painter to the origin means its bounds give the chart size measured from 0,0.
    	painterObj.setLocation(new Point(0,0));

		Rectangle preferredBounds = painterObj.getBounds();

		// add extra space around the chart
		int w = preferredBounds.width + 10;
		// For example, a 200 by 100 chart gets a 210 by 110 image.
		int h = preferredBounds.height + 10;
		Image img = Tool.createImage(w, h, true);
		Graphics2D graphics = (Graphics2D) img.getGraphics();

		// With SRC_OVER at 0.3 alpha, both the white fill and the chart are drawn at 30 percent
		// opacity.
		if(hasTrasparentBack) {
			final AlphaComposite alpha =
				AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 0.3);

			graphics.setComposite(alpha);
		}

		graphics.setColor(Color.white);
		graphics.fillRect(0, 0, w, h);
		painterObj.paint(graphics);

		return img;
    }

    /**
     * These three maps are package-visible and map Rectangle keys to DataRef values; writeXML
     * reads them without any null check.
     */
    Map rareas = null; // row areas
    Map careas = null; // column areas
    Map mareas = null; // measure area
    private Paintable[] paintables;
    private fendato.report.internal.olap.OlapBindingState state;
    private fendato.sree.web.ServiceRequest request;
    /**
     * The type stays at -1 until setDisplayType is called, and it is written as is into the type
     * attribute.
     */
    private int type = -1;
}
