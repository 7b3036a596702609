/*
 * Writes a check box element as a CheckBoxElement XML tag and rebuilds one from it. The escaped
 * text and the selected state go into Text and Selected attributes, followed by the shared field
 * helpers' output. parseXML reads the same pieces back into a new element and painter.
 */
package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;

import org.w3c.dom.Element;

public class CheckBoxPainterPaintable extends FieldPainterPaintable {
   public CheckBoxPainterPaintable() {
      super(new CheckBoxElementDef());
   }

   public CheckBoxPainterPaintable(float x, float y, float width, float height, Dimension gsize,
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
      writer.print("<CheckBoxElement ");
      // Unlike the button, the text and state are taken from the painter rather than the element.
      writer.print("Text=\"" + escape(((CheckBoxPainter)painter).getText()) + "\" ");
      writer.print("Selected=\"" + ((CheckBoxPainter)painter).isSelected() + "\" ");
      writeFormAttributes(writer);
      writeAttributes(writer);
      writeProperties(writer);
      writeHyperlink(writer);
      writeOnSubmit(writer, (FieldPainter) painter);
      writeOnMouseDown(writer, (FieldPainter) painter);
      writer.println("</CheckBoxElement>");
   }

   /**
    * Parse a xml element.
    */
   @Override
   public void parseXML(Element tag) throws Exception {
      elem = new CheckBoxElementDef();
      // Any earlier element and painter are replaced; a missing Text attribute leaves the new
      // painter's text unset.
      painter = new CheckBoxPainter(elem);
      String val = Tool.getAttribute(tag, "Text");

      if(val != null) {
         ((CheckBoxPainter)painter).setText(val);
      }

      val = Tool.getAttribute(tag, "Selected");

      // Boolean.valueOf gives true only for "true" in any letter case, so a value such as "yes" or
      // "1" unchecks the box; a missing attribute keeps the painter's default.
      if(val != null) {
         ((CheckBoxPainter)painter).setSelected(Boolean.valueOf(val).booleanValue());
      }

      parseFormAttributes(tag);
      parseHyperlink(tag);
      readOnSubmit(tag, (FieldPainter) painter);
      readOnMouseDown(tag, (FieldPainter) painter);
      parseAttributes(tag);
   }
}
