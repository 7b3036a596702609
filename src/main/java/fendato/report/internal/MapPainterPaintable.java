package fendato.report.internal;

import fendato.report.Hyperlink;
import fendato.report.MapElement;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.StyleFont;
import fendato.report.TableLens;
import fendato.report.internal.binding.MapBindingAttr;
import fendato.report.internal.info.MapElementInfo;
import fendato.report.lens.AbstractTableLens;
import fendato.report.lens.AttributeTableLens;
import fendato.report.map.LayerTableLens;
import fendato.report.map.MapPainter;
import fendato.report.map.MapTableLens;
import fendato.uql.VariableTable;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Shape;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MapPainterPaintable, a paintable that renders a map painter and
 * attaches hyperlinks to the map shapes.
 */
public class MapPainterPaintable extends LinkedShapePainterPaintable
{
	/**
	 * Constructor.
	 */
	public MapPainterPaintable() {
		super(new MapElementDef());
	}

	/**
	 * Constructor.
	 * @param x x position.
	 * @param y y position.
	 * @param xscale scaling factor in x direction.
	 * @param yscale scaling factor in y direction.
	 * @param bounds size of paintable without scaling.
	 * @param col start column number.
	 * @param row start row number.
	 * @param elem the report element associated with this paintable.
	 * @param painter the object which render to a Graphics2D.
	 * @param halign the horizontal alignment relative to the row boundary.
	 * @param valign the vertical alignment relative to the column boundary.
	 * @param grepeat the repeating type RepeatType
	 */
	public MapPainterPaintable(float x, float y, float xscale, float yscale,
						  Dimension bounds, int col, int row,
						  ReportElement elem,
						  Painter painter, int halign, int valign,
						  int grepeat)
	{
		// The painter must be a MapPainter, or the cast throws.
		super(x, y, xscale, yscale, bounds, col, row, elem,
			  (MapPainter)painter, halign, valign, grepeat);
	}

	/**
	 * Paint background of this paintable.
	 * @param g 2D graphics.
	 * @param painter fendato.report.internal.Painter.
	 * @param width paintable width.
	 * @param height paintable height.
	 */
	@Override
	protected void paintBg(Graphics g, Painter painter, float width, float height) {
	}

	/**
	 * Write this into a XML file as defined by Report.dtd.
	 */
	@Override
	public void writeXML(PrintWriter writer) {
		MapPainter mpainter = (MapPainter) painter;
		MapTableLens maplen = mpainter.getMapTableLens(); 
		MapElementInfo info = (MapElementInfo) ((BaseElement) elem).getElementInfo();
		
		writer.print("<MapElement ");
		writeAttributes(writer);
		writeProperties(writer);
		writeHyperlink(writer);
		if(maplen!=null)
		{
			maplen.writeXML(writer);
		}
	    writer.println("<info>");
		info.writeXML(writer);
		writer.println("</info>");
		writer.println("<Image/>");

		// write highlight table
		TableLens tltable = mpainter.getTable();
		if (tltable instanceof AttributeTableLens){
			writer.println("<highlightTable>");
			
			AttributeTableLens attTable = (AttributeTableLens) tltable;
			// Every cell that has a foreground, background or font is written, and is keyed
			// "rowXcolumn" (for example "3X1"); parseXML splits on "X", so the format must stay in
			// step.
			for (int r=0; attTable.moreRows(r); r++) {
			    for (int c = 0; c < attTable.getColCount(); c++) {
				Color fg     = attTable.getForeground(r,c);
				Color bg     = attTable.getBackground(r,c);
				Font  font   = attTable.getFont(r,c);
				if (fg != null || bg != null || font != null) {
				    writer.print("<cell index=\"" + r + "X" + c + "\" ");
				    if(fg != null)
				    {
					// The attribute names "foregound" and "backgound" are the exact names parseXML
					// reads, so renaming one side loses the colours.
					writer.print(" foregound=\"" + fg.getRGB() + "\"");
				    }

				    if (bg != null) {
					writer.print(" backgound=\"" + bg.getRGB() + "\"");
				    }

				    if (font != null) {
					writer.print(" font=\"" + StyleFont.toString(font) + "\"");
				    }

				    writer.println(" />");
				}
			    }
			}
			writer.println("</highlightTable>");
		}
		
		writer.println("</MapElement>");
	}

	/**
	 * Write hyperlink.
	 */
	@Override
	protected void writeHyperlink(PrintWriter writer) {
		Hyperlink lnk = ((MapElement) elem).getHyperlink();

		if(lnk != null) {
			writer.println("<hyperlink>");
			lnk.writeXML(writer);
			writer.println("</hyperlink>");
		}

		// The map hyperlink is written before the base class links, in the same order
		// parseHyperlink reads them.
		super.writeHyperlink(writer);
	}

	/**
	 * Parse the XML element to construct this object.
	 * @param elem the Xml element.
	 */
	@Override
	public void parseXML(Element elem) throws Exception {
		super.parseXML(elem);
		Element node = Tool.getFirstChildNode(Tool.getChildNodeByTagName(elem,"info"));
		MapElementInfo einfo = new MapElementInfo();
		einfo.parseXML(node);

		node = Tool.getChildNodeByTagName(elem, "mapTable");
		AbstractTableLens table = null;
		if(node != null)
		{
			table = new MapTableLens(((MapBindingAttr)einfo.getBindingAttr()).getMapAttr());
			((MapTableLens)table).parseXML(node);		  
		}
		
		node = Tool.getChildNodeByTagName(elem, "highlightTable");
		
		// Highlights are read only when a map table was read too, because they are kept on an
		// AttributeTableLens wrapped around that table.
		if ((node != null) && (table != null)) {
		    table = new AttributeTableLens(table);
		    AttributeTableLens at = (AttributeTableLens) table;
		    NodeList bbnodes = Tool.getChildNodesByTagName(node, "cell");
		    
		    for (int i=0; i<bbnodes.getLength(); i++) {
			Element ele  = (Element) bbnodes.item(i);
			// The index must hold two integers joined by "X"; any other form throws and stops the
			// parse.
			String[] args = Tool.getAttribute(ele, "index").split("X");
			
			int r = Integer.parseInt(args[0]);
			int c = Integer.parseInt(args[1]);

			String fg_argb = Tool.getAttribute(ele, "foregound");

			if (null != fg_argb){
			    Color fg = new Color(Integer.parseInt(fg_argb));
			    at.setForeground(r,c, fg);
			} 

			String bg_argb = Tool.getAttribute(ele, "backgound");

			if (null != bg_argb){
			    Color bg = new Color(Integer.parseInt(bg_argb));
			    at.setBackground(r,c, bg);
			} 

			String font = Tool.getAttribute(ele, "font");
			
			if (null != font){
			    Font font_style = StyleFont.getFont(font);
			    at.setFont(r, c, font_style);
			    
			} 
			
		    }
		}
			      
		((MapElementDef) getElement()).setElementInfo(einfo);

		// The painter is rebuilt from the parsed table, which is null when the XML has no
		// mapTable.
		this.painter = new MapPainter(table, (MapElement)getElement());

	}

	/**
	 * Parse hyperlink.
	 */
	@Override
	protected void parseHyperlink(Element elem) throws Exception {
		Element lnk_elem = Tool.getChildNodeByTagName(elem, "hyperlink");

		if(lnk_elem != null) {
			Hyperlink lnk = new Hyperlink();

			lnk.parseXML(Tool.getChildNodeByTagName(lnk_elem, "Hyperlink"));

			// On an element that is not a MapElement the parsed link is dropped.
			if(this.elem instanceof MapElement) {
				((MapElement) this.elem).setHyperlink(lnk);
			}
		}

		super.parseHyperlink(elem);
	}

	/**
	 * Process hyperlink.
	 */
	@Override
	protected void processHyperlink() {
		// paint to an empty graphics so the map shapes are built
		paint(new EmptyGraphics(null));
		// This must follow the paint above, since genLinks takes each dataset's shapes from the
		// painter.
		genLinks();
	}

	// change/add all hyper shape
	private void genLinks() {
		// clear the link records
		map = new Hashtable<>();
		dmap = new Hashtable<>();

		ReportSheet report = ((BaseElement)getElement()).getReport();
		VariableTable vars = report == null ? null : report.getVariableTable();

		Hyperlink link = ((MapElement)elem).getHyperlink();
		MapPainter mpainter = (MapPainter) painter;

		// With no datasets, the element hyperlink covers the whole paintable instead of single
		// shapes.
		if(link != null && mpainter.getDatasetCount() <= 0) {
			Hyperlink.Ref elemRef = new Hyperlink.Ref(link);
			mergeParameters(elemRef, vars);
			setHyperlink(elemRef);
		}

		for(int i = 0; i < mpainter.getDatasetCount(); i++) {
			for(int j = 0; j < mpainter.getDatasetSize(); j++) {
				MapTableLens maplen = mpainter.getMapTableLens();
				// Dataset entry j sits after the header rows; for example, with one header row,
				// entry 0 is table row 1.
				int r = j + maplen.getHeaderRowCount();

				// Only rows bound to a layer get links; other rows leave their shapes without
				// links.
				if(maplen.isBound(r)) {
					LayerTableLens ltable = maplen.getLayerTable(
							maplen.getLayer(r).getName());
					int row = maplen.getLayerRow(r);
					// With no element hyperlink, link0 stays null, and only the drill links below
					// are attached.
					Hyperlink.Ref link0 = link != null ? ltable.getHyperlink(link, row) : null;
					mergeParameters(link0, vars);
					Hyperlink.Ref[] cyclerefs =
							ltable.getXDrillInfo(row);

					for(int m = 0; m < cyclerefs.length; m++) {
						mergeParameters(cyclerefs[m], vars);
					}

					Util.updateLink(link0);
					Shape[] hyper = mpainter.getShapes(i, j);

					for(int k = 0; k < hyper.length; k++) {
						if(link0 != null)
							setHyperlink(hyper[k], link0);

						if(cyclerefs.length > 0)
							setDrillHyperlinks(hyper[k], cyclerefs);
					}
				}
			}
		}
	}

	private void mergeParameters(Hyperlink.Ref link, VariableTable vars) {
		// Report variables are copied only when the link asks to send report parameters.
		if(vars == null || link == null || !link.isSendReportParameters()) {
			return;
		}

		addParameters(link, vars);
	}

	private void addParameters(Hyperlink.Ref link, VariableTable vars) {
		for(Enumeration enu = vars.keys(); enu.hasMoreElements();) {
			String key = (String) enu.nextElement();

			// don't override existing param
			if(key.startsWith("__service_") ||
			   link.getParameter(key) != null)
			{
				// Keys starting with "__service_" are never copied, and a parameter already on the
				// link wins over a report variable.
				continue;
			}

			try {
				link.setParameter(key, vars.get(key));
			}
			catch(Exception ex) {
				// A key that fails is logged and skipped, so the rest are still copied.
				ReportLog.print(ex, ReportLog.WARNING);
			}
		}
	}

	/**
	 * Set the painter object.
	 * @param painter the object which render to a Graphics2D.
	 * @param patternChange if change pattern.
	 */
	public void setPainter(MapPainter painter, boolean patternChange) {
		this.painter = painter;

		// When the pattern changes, the link records are left as they are and are not rebuilt.
		if(!patternChange) {
			genLinks();
		}
	}
}
