/*
 * Saves and restores a list form field as a ListElement XML element, and draws its outline when
 * printing through a PSPrinter. writeXML reads the selection, choices, values, optional flag,
 * warning settings and merged flag from the ListPainter held in painter, joining each array with
 * commas after HTML-attribute and byte encoding. parseXML builds a fresh ListElementDef and
 * ListPainter and feeds each attribute back through the matching setter. Inherited helpers write
 * and read the shared form, hyperlink, submit and mouse-down attributes on both sides.
 */
package fendato.report.internal;

import fendato.report.PSPrinter;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.PrintWriter;

import org.w3c.dom.Element;

public class ListPainterPaintable extends FieldPainterPaintable {
   public ListPainterPaintable() {
      super(new ListElementDef());
   }

   public ListPainterPaintable(float x, float y, float w, float h,
                               Dimension pageSize,
                               int originX, int originY,
                               ReportElement elem, Painter p,
                               int dependency, int span, int align) {
      super(x, y, w, h, pageSize, originX, originY, elem, p, dependency,
            span, align);
   }

   public void paint(Graphics g) {
      // Only a PSPrinter gets the bounding rectangle; any other Graphics goes straight to the
      // inherited painting, which runs after the outline and so draws over it.
      if(g instanceof PSPrinter) {
         Rectangle b = getBounds();
         ((PSPrinter)g).drawRect(b.x, b.y, b.width, b.height);
      }

      super.paint(g);
   }

   public void writeXML(PrintWriter writer) {
      writer.print("<ListElement ");

      // A null selection leaves out the Selected attribute entirely, so parseXML then leaves the
      // painter's selection unset.
      Object[] sitems = (Object[]) ((ListPainter) painter).getValue();

      if(sitems != null) {
	 writer.print("Selected=\"");

	 for(int i = 0; i < sitems.length; i++) {
            if(i > 0) {
               writer.print(",");
            }

            // Items are comma-joined after per-item encoding; parseXML splits on ',' after
            // byteDecode, so the separator and encoding here must stay in step with it. A null
            // entry is written as an empty string, here and in the choices and values.
            writer.print(Tool.byteEncode2(Tool
                                            .encodeHTMLAttribute(
                                            sitems[i] == null ? "" : sitems[i].toString())));
         }

	 writer.print("\" ");
      }

      // Choices and Values are always written and are not checked for null; an empty array
      // produces an empty attribute value.
      writer.print("Choices=\"");
      Object[] choices = ((ListPainter) painter).getChoices();

      for(int i = 0; i < choices.length; i++) {
         if(i > 0) {
            writer.print(",");
         }

         writer.print(Tool.byteEncode2(Tool
                                         .encodeHTMLAttribute(
                                            choices[i] == null ? "" : choices[i].toString())));
      }

      writer.print("\" ");

      writer.print("Values=\"");
      Object[] values = ((ListPainter) painter).getValues();

      for(int i = 0; i < values.length; i++) {
         if(i > 0) {
            writer.print(",");
         }

         writer.print(Tool.byteEncode2(Tool
                                         .encodeHTMLAttribute(
                                            values[i] == null ? "" : values[i].toString())));
      }

      writer.print("\" ");
      writer.print("Optional=\"");
      writer.print(((ListPainter) painter).isOptional());
      writer.print("\" ");

      // The warning text is HTML-attribute encoded but not byte encoded, which matches parseXML
      // reading it back without byteDecode.
      if(!((ListPainter) painter).isWarningDefault()) {
         writer.print("useDefault=\"false\" ");
         String warning = ((ListPainter) painter).getWarningMessage();

         if(warning != null) {
            writer.print("warning=\"");
            writer.print(Tool.encodeHTMLAttribute(warning));
            writer.print("\" ");
         }
      }

      writer.print("Merged=\"");
      writer.print(((ListPainter) painter).isMerged());
      writer.print("\" ");

      writeFormAttributes(writer);
      writeAttributes(writer);
      writeProperties(writer);
      writeHyperlink(writer);
      writeOnSubmit(writer, (FieldPainter)painter);
      writeOnMouseDown(writer, (FieldPainter)painter);
      writer.println("</ListElement>");
   }

   public void parseXML(Element elem1) throws Exception {
      // Parsing replaces elem and painter with new objects rather than updating the existing ones,
      // so any state set on them earlier is dropped.
      elem = new ListElementDef();
      painter = new ListPainter(elem);
      String value;

      // The saved selection holds values already: it is set before the choices, so none of it is
      // mapped again as a label.
      if((value = Tool.getAttribute(elem1, "Selected")) != null) {
	 ((ListPainter) painter).setSelectedItems(Tool.split(Tool
		     .byteDecode(value), ','));
      }

      if((value = Tool.getAttribute(elem1, "Choices")) != null) {
	 ((ListPainter) painter).setChoices(
	    Tool.split(Tool.byteDecode(value), ','));
      }

      if((value = Tool.getAttribute(elem1, "Values")) != null) {
	 ((ListPainter) painter).setValues(
	    Tool.split(Tool.byteDecode(value), ','));
      }

      if((value = Tool.getAttribute(elem1, "Optional")) != null) {
	 ((ListPainter) painter)
	    .setOptional(value.equalsIgnoreCase("true"));
      }

      if((value = Tool.getAttribute(elem1, "useDefault")) != null) {
	 ((ListPainter) painter)
	    .setWarningDefault(value.equalsIgnoreCase("true"));
      }

      if((value = Tool.getAttribute(elem1, "warning")) != null) {
	 ((ListPainter) painter).setWarningMessage(value);
      }

      // A missing Merged attribute gives false, because "true".equalsIgnoreCase(null) is false;
      // Optional, by contrast, keeps the painter's default when it is absent.
      String merged = Tool.getAttribute(elem1, "Merged");
      ((ListPainter) painter).setMerged("true".equalsIgnoreCase(merged));

      parseFormAttributes(elem1);
      parseHyperlink(elem1);
      readOnSubmit(elem1, (FieldPainter)painter);
      readOnMouseDown(elem1, (FieldPainter)painter);
      parseAttributes(elem1);
   }
}
