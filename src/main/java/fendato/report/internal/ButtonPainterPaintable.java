/*
 * Writes a button element as a ButtonElement XML tag and rebuilds one from it. writeXML puts the
 * escaped button text in a Text attribute, then defers to the shared field helpers for form
 * attributes, properties, hyperlink and submit and mouse-down handlers. parseXML reads the same
 * pieces back into a new element and painter.
 */
package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;

import org.w3c.dom.Element;

public class ButtonPainterPaintable extends FieldPainterPaintable {
   public ButtonPainterPaintable() {
      super(new ButtonElementDef());
   }

   public ButtonPainterPaintable(float x, float y, float width, float height, Dimension gsize,
                                 int hAlignment, int vAlignment, ReportElement elem, Painter painter, int posType,
                                 int offset, int option)
   {
      super(x, y, width, height, gsize, hAlignment, vAlignment, elem, painter, posType, offset, option);
   }

   /**
    * Write to xml file.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<ButtonElement ");
      // The text is read through the element, which returns its own painter's text.
      writer.print("Text=\"" + escape(((ButtonElementDef) elem).getText()) + "\" ");
      writeFormAttributes(writer);
      writeAttributes(writer);
      writeProperties(writer);
      writeHyperlink(writer);
      writeOnSubmit(writer, (FieldPainter) painter);
      writeOnMouseDown(writer, (FieldPainter) painter);
      writer.println("</ButtonElement>");
   }

   /**
    * Parse a xml element.
    */
   @Override
   public void parseXML(Element tag) throws Exception {
      // Any earlier element and painter are replaced; without a Text attribute the new painter's
      // text stays null.
      elem = new ButtonElementDef();
      painter = new ButtonPainter(elem);
      String val = Tool.getAttribute(tag, "Text");

      if(val != null) {
         ((ButtonPainter)painter).setText(val);
      }

      parseFormAttributes(tag);
      parseHyperlink(tag);
      readOnSubmit(tag, (FieldPainter) painter);
      readOnMouseDown(tag, (FieldPainter) painter);
      parseAttributes(tag);
   }
}
