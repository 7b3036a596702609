package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.pdf.PDFDevice;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Abstract paintable for painters that can output editable content in the
 * PDF.
 */
public abstract class FieldPainterPaintable extends PainterPaintable {
	/**
	 * Default constructor.
	 */
	public FieldPainterPaintable() {
		super();
	}

	/**
	 * Create this paintable from an element.
	 * @param element the specified Report Element. The element must
	 * be a Painter element.
	 */
	protected FieldPainterPaintable(ReportElement element) {
		super(element);
	}

	public FieldPainterPaintable(float x, float y, float width, float height,
			Dimension pageSize, int pageIdx, int rowIdx, ReportElement elem,
			Painter painter, int scol, int ecol, int layout)
	{
		super(x, y, width, height, pageSize, pageIdx, rowIdx, elem, painter, 
			scol, ecol, layout);
	}

	/**
	 * Paint this paintable on the specified Graphics.
	 * @param g the specified Graphics.
	 */
	public void paint(Graphics g) {
		// On a PDFDevice the field is first offered as an editable PDF field. It is painted
		// normally only when addField() declines or the target is not a PDFDevice;
		// short-circuiting means addField() is never called for other graphics.
		if(!(g instanceof PDFDevice) || !((PDFDevice) g).addField(this)) {
			super.paint(g);
		}
	}

	/**
	 * Write the onSubmit script to the report.xml file.
	 */
	protected void writeOnSubmit(PrintWriter writer, FieldPainter painter) {
		String script = painter.getOnSubmit();

		// Null or blank scripts are not written. The read side also ignores blank scripts, so an
		// unset script stays unset after a round trip.
		if(script != null && script.trim().length() != 0) {
			writer.print("<onSubmit>");
			writer.print("<![CDATA[");
			writer.print(script);
			writer.print("]]>");
			writer.println("</onSubmit>");
		}
	}

	/**
	 * Write the onMouseDown script to the report.xml file.
	 */
	protected void writeOnMouseDown(PrintWriter writer, FieldPainter painter) {
		String script = painter.getOnMouseDown();
		
		if(script != null && script.trim().length() != 0) {
			writer.print("<onMouseDown>");
			writer.print("<![CDATA[");
			writer.print(script);
			writer.print("]]>");
			writer.println("</onMouseDown>");
		}
	}
	
	/**
	 * Read the onSubmit script from the report.xml file.
	 */
	protected void readOnSubmit(Element elem, FieldPainter painter)
		throws IOException
	{
		// Only the first onSubmit child is used; any others are ignored.
		NodeList node = Tool.getChildNodesByTagName(elem, "onSubmit");
		
			if(node.getLength() == 0) {
				return;
			}
			
			Element nd = (Element) node.item(0);
			String script = Tool.getValue(nd);
			
			if(script == null || script.trim().length() == 0) {
				return;
			}
			
			painter.setOnSubmit(script);
	}


	/**
	 * Read the onMouseDown script from the report.xml file.
	 */
	protected void readOnMouseDown(Element elem, FieldPainter painter)
		throws IOException
	{
	
		NodeList node = Tool.getChildNodesByTagName(elem, "onMouseDown");
	
		if(node.getLength() == 0) {
			return;
		}
	
		Element nd = (Element) node.item(0);
		String script = Tool.getValue(nd);
	
		if(script == null || script.trim().length() == 0) {
			return;
		}
	
		painter.setOnMouseDown(script);
	}

	/**
	 * Write common form attributes.
	 */
	protected void writeFormAttributes(PrintWriter writer) {
		writer.print("Form=\"" + ((FieldPainter) painter).getForm() +
				"\" ");
		writer.print("FieldName=\"" + ((FieldPainter) painter).getName() +
				"\" ");
		writer.print("Enabled=\"" + ((FieldPainter) painter).isEnabled() +
				"\" ");
		writer.print("SubmitOnChange=\"" +
           ((FieldPainter) painter).isSubmitOnChange() + "\" ");
	}

	/**
	 * A missing attribute leaves the painter's value unchanged. Any Enabled or SubmitOnChange
	 * value other than "true" (case-insensitive) sets false. Setting FieldName also renames the
	 * field inside the onSubmit script.
	 */
	protected void parseFormAttributes(Element elem) throws IOException {
		String val = null;

		if((val = Tool.getAttribute(elem, "Form")) != null) {
       		((FieldPainter) painter).setForm(val);
		}

		if((val = Tool.getAttribute(elem, "FieldName")) != null) {
			((FieldPainter) painter).setName(val);
		}

		if((val = Tool.getAttribute(elem, "Enabled")) != null) {
			((FieldPainter) painter).setEnabled(val.equalsIgnoreCase("true"));
		}

		if((val = Tool.getAttribute(elem, "SubmitOnChange")) != null) {
			((FieldPainter) painter).setSubmitOnChange(val.equalsIgnoreCase("true"));
		}
	}
}
