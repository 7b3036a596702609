/*
 * Converts a radio button field's painter to and from an XML element. writeXML emits the text,
 * selection state and optional group, then the inherited form, attribute, property, hyperlink and
 * submit and mouse-down handler sections. parseXML builds a fresh element definition and painter,
 * then reads the same attributes back. Both methods cast the inherited painter to
 * RadioButtonPainter, so the painter must be of that type.
 */
package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * RadioButtonPainterPaintable is a paintable that holds
 * a radio button painter.
 */
public class RadioButtonPainterPaintable extends FieldPainterPaintable
{
   public RadioButtonPainterPaintable() {
      // The no-argument form starts from a new RadioButtonElementDef; parseXML replaces it again
      // when reading XML.
      super(new RadioButtonElementDef());
   }

   public RadioButtonPainterPaintable(float x, float y, float ox, float oy,
      Dimension min, int type, int level, ReportElement report, 
      Painter painter, int rowSpan, int colSpan, int style)
   {
      super(x, y, ox, oy, min, type, level, report, painter, rowSpan, colSpan,
            style);
   }

   /**
    * Writes an xml representation of this object as an internal child element.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<RadioButtonElement ");
      writer.print("Text=\"" + escape(((RadioButtonPainter) painter).getText())
                   + "\" ");
      writer.print("Selected=\"" + ((RadioButtonPainter) painter).isSelected()
                   + "\" ");

      // The Group attribute is written only when a group is set, so a parsed element without it
      // leaves the group at the painter's default.
      if(((RadioButtonPainter) painter).getGroup() != null) {
         writer.print(
            "Group=\"" + escape(((RadioButtonPainter) painter).getGroup()) +
            "\" ");
      }

      writeFormAttributes(writer);
      writeAttributes(writer);
      writeProperties(writer);
      writeHyperlink(writer);
      writeOnSubmit(writer, (FieldPainter) painter);
      writeOnMouseDown(writer, (FieldPainter) painter);
      writer.println("</RadioButtonElement>");
   }

   /**
    * Parse an xml element representation of this object.
    *
    * @param elem xml representation of the object.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      // Replacing elem and painter discards any earlier state, so attributes absent from the XML
      // keep the new painter's defaults.
      this.elem = new RadioButtonElementDef();
      this.painter = new RadioButtonPainter(this.elem);
      String val;

      if((val = Tool.getAttribute(elem, "Text")) != null) {
         ((RadioButtonPainter) painter).setText(val);
      }

      // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
      // "yes", gives false.
      if((val = Tool.getAttribute(elem, "Selected")) != null) {
         ((RadioButtonPainter) painter).setSelected(Boolean.valueOf(val));
      }

      if((val = Tool.getAttribute(elem, "Group")) != null) {
         ((RadioButtonPainter) painter).setGroup(val);
      }

      parseFormAttributes(elem);
      parseHyperlink(elem);
      readOnSubmit(elem, (FieldPainter) painter);
      readOnMouseDown(elem, (FieldPainter) painter);
      parseAttributes(elem);
   }
}
