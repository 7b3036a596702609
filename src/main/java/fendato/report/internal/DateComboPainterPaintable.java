/*
 * Writes a date combo field as an XML element and rebuilds one from such an element. writeXML
 * emits the date, its format pattern and both prompt flags as attributes, then hands the form
 * attributes, hyperlink and event handlers to the superclass writers. parseXML creates a new
 * element and painter, restores the prompt flags first and only then parses the date, because the
 * fallback parser depends on those flags.
 */
package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Date combo field wrapper.
 */
public class DateComboPainterPaintable extends FieldPainterPaintable {
   /**
    * Constructor.
    */
   public DateComboPainterPaintable() {
      super(new DateComboElementDef());
   }

   /**
    * Constructor.
    */
   public DateComboPainterPaintable(float x, float y, float width, float height,
                                    Dimension max, int column, int row,
                                    ReportElement elem, Painter p, int cs,
                                    int rs, int type) {
      super(x, y, width, height, max, column, row, elem, p, cs, rs, type);
   }

   /**
    * Write as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<DateComboElement ");

      DateComboPainter painter = (DateComboPainter) this.painter;
      Date date = painter.getDate();

      // With no date set, the current time is written, so a field read back from this XML holds
      // that date instead of null.
      if(date == null) {
         date = new Date();
      }

      // The date is formatted with the same pattern that is written as Format, so parseXML can
      // parse it back with that pattern; both values are escaped for use inside an attribute.
      writer.print("Date=\"" + Tool.escape(painter.format(date)) + "\" ");
      writer.print("Format=\"" + Tool.escape(painter.getFormatPattern()) + "\" ");
      writer.print("PromptTime=\"" + painter.isPromptTime() + "\" ");
      writer.print("PromptDate=\"" + painter.isPromptDate() + "\" ");

      writeFormAttributes(writer);
      writeAttributes(writer);
      writeProperties(writer);

      writeHyperlink(writer);
      writeOnSubmit(writer, painter);
      writeOnMouseDown(writer, painter);

      writer.println("</DateComboElement>");
   }

   /**
    * Parse an XML element and create the object defined by the element.
    */
   public void parseXML(Element tag) throws Exception {
      // Any element and painter held before are replaced, so the state comes only from the tag.
      elem = new DateComboElementDef();
      painter = new DateComboPainter(elem);

      DateComboPainter pt = (DateComboPainter) painter;
      String val;

      // The flags must be set before Date is parsed. With no usable Format, parse picks its parser
      // from them; for example, PromptTime="true" and PromptDate="false" select Tool.parseTime.
      if((val = Tool.getAttribute(tag, "PromptTime")) != null) {
         pt.setPromptTime(val.equalsIgnoreCase("true"));
      }

      if((val = Tool.getAttribute(tag, "PromptDate")) != null) {
         pt.setPromptDate(val.equalsIgnoreCase("true"));
      }

      if((val = Tool.getAttribute(tag, "Date")) != null) {
         // An unparseable date is logged inside parse and gives a null date rather than an
         // exception.
         pt.setDate(pt.parse(val, Tool.getAttribute(tag, "Format")));
      }

      parseFormAttributes(tag);
      parseHyperlink(tag);
      readOnSubmit(tag, (FieldPainter) painter);
      readOnMouseDown(tag, (FieldPainter) painter);
      parseAttributes(tag);
   }
}
