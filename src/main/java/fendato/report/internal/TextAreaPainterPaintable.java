/*
 * Converts a text area field to XML and back, using the inherited painter and elem fields as
 * shared state. writeXML reads the current TextAreaPainter and prints its sizes, optional flag,
 * warning settings, inherited form data and event handlers, and finally the text inside a CDATA
 * section. parseXML builds a new element definition and painter, then restores each setting from
 * the attributes.
 */
package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Paintable implementation of a text area painter.
 *
 */
public class TextAreaPainterPaintable extends FieldPainterPaintable {
   public TextAreaPainterPaintable() {
      super(new TextAreaElementDef());
   }

   public TextAreaPainterPaintable(float x, float y, float w, float h,
				   Dimension page, int row, int col,
				   ReportElement elem, Painter painter,
				   int xgrid, int ygrid, int zIndex)
   {
      super(x, y, w, h, page, row, col, elem, painter, xgrid, ygrid, zIndex);
   }

   /**
    * Write as XML.
    */
   public void writeXML(PrintWriter writer)  {
      // The painter must be a TextAreaPainter, otherwise this cast throws ClassCastException; a
      // null text is written as an empty CDATA section.
      TextAreaPainter tp = (TextAreaPainter)painter;
      String text = tp.getText();

      if(text == null) {
	 text = "";
      }

      writer.print("<TextAreaElement ");
      writer.print("Columns=\"" + tp.getCols() + "\" ");
      writer.print("Rows=\"" + tp.getRows() + "\" ");
      writer.print("Optional=\"" + tp.isOptional() + "\" ");

      // Warning attributes appear only when the default is off, and "warning" only when a message
      // is also set.
      if(!tp.isWarningDefault()) {
	 writer.print("useDefault=\"false\" ");

	 if(tp.getWarningMessage() != null) {
	    writer.print("warning=\"");
	    writer.print(escape(tp.getWarningMessage()));
	    writer.print("\" ");
	 }
      }

      writeFormAttributes(writer);
      writeAttributes(writer);
      writeProperties(writer);
      writeHyperlink(writer);
      writeOnSubmit(writer, (FieldPainter) painter);
      writeOnMouseDown(writer, (FieldPainter) painter);

      writer.print("<![CDATA[" + cdata(text) + "]]>");

      writer.println("</TextAreaElement>");
   }

   /**
    * Parse the XML.
    */
   public void parseXML(Element elem) throws Exception {
      // Both fields are replaced before any setter runs, so every value below lands on the fresh
      // painter.
      this.elem = new TextAreaElementDef();
      this.painter = new TextAreaPainter(this.elem);

      String rows, cols, optional;

      // A non-numeric value makes Integer.parseInt throw NumberFormatException, which leaves the
      // method.
      if((rows = Tool.getAttribute(elem, "Rows")) != null) {
	 ((TextAreaPainter)painter).setRows(Integer.parseInt(rows));
      }

      // writeXML stores the column count as "Columns"
      if((cols = Tool.getAttribute(elem, "Cols")) != null ||
	 (cols = Tool.getAttribute(elem, "Columns")) != null)
      {
	 ((TextAreaPainter)painter).setCols(Integer.parseInt(cols));
      }

      // Any value other than "true", in any case, sets the flag to false.
      if((optional = Tool.getAttribute(elem, "Optional")) != null) {
	 ((TextAreaPainter)painter).setOptional(
						optional.equalsIgnoreCase("true") ? true : false);
      }

      // If the attribute is absent, the new painter keeps its own default.
      String useDefault = Tool.getAttribute(elem, "useDefault");
      if(useDefault != null) {
	 ((TextAreaPainter) painter)
	    .setWarningDefault(useDefault.equalsIgnoreCase("true"));
      }

      String warning = Tool.getAttribute(elem, "warning");
      if(warning != null) {
	 ((TextAreaPainter) painter).setWarningMessage(warning);
      }

      ((TextAreaPainter)painter).setText(Tool.getValue(elem));

      parseFormAttributes(elem);
      parseHyperlink(elem);
      readOnSubmit(elem, (FieldPainter) painter);
      readOnMouseDown(elem, (FieldPainter) painter);
      parseAttributes(elem);
   }
}
