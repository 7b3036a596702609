/*
 * Serializes a choice field's painter state to a ChoiceElement XML element and rebuilds it from
 * one. writeXML reads the selected value, the choice and value lists, the optional flag, the
 * warning settings and the merge flag from the ChoicePainter held in painter, then leaves the
 * shared form, attribute, property, hyperlink and event output to the superclass. parseXML does
 * the reverse: it creates a fresh ChoiceElementDef and ChoicePainter, applies each attribute that
 * is present, then lets the superclass read the shared parts. The painter field must hold a
 * ChoicePainter, since every access here casts it.
 */
package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * ChoicePainterPaintable, the paintable for a choice field.
 */
public class ChoicePainterPaintable extends FieldPainterPaintable {
   /**
    * Create an empty paintable, used by the parser.
    */
   public ChoicePainterPaintable() {
      // parseXML replaces this definition with a new ChoiceElementDef, so settings made on this
      // one do not survive parsing.
      super(new ChoiceElementDef());
   }
   
   /**
    * Create a paintable for a painter.
    * @param ipo the ReportElement object.
    * @param painter the painter to render the paintable.
    */
   public ChoicePainterPaintable(float x, float y, float width,
                                 float height, Dimension size, int iMaxLevel,
                                 int bEatable, ReportElement ipo,
                                 Painter painter, int offset, int len,
                                 int flags) {
      super(x, y, width, height, size, iMaxLevel, bEatable, ipo, painter,
            offset, len, flags);
   }

   /**
    * Write out the XML element.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<ChoiceElement ");

      // getValue returns the selected value, not its choice label; parseXML's setSelectedItem
      // accepts either one, so the stored value reads back unchanged.
      Object selected = ((ChoicePainter) painter).getValue();

      if(selected != null) {
         writer.print("Selected=\"" + Tool.byteEncode2(
            Tool.encodeHTMLAttribute(selected.toString())) + "\" ");
      }

      writer.print("Choices=\"");

      // getChoices() merges by default: with Merged true and query choices present, static choices
      // come first, then query choices (2 static plus 3 query gives 5). With Merged false and
      // query choices present, only the query choices are written. On parse, every written choice
      // becomes a static choice.
      Object[] choices = ((ChoicePainter) painter).getChoices();

      // A null entry is written as an empty string.
      for(int i = 0; i < choices.length; i++) {
         if(i > 0) {
            writer.print(",");
         }

         writer.print(Tool.byteEncode2(Tool.encodeHTMLAttribute(
            choices[i] == null ? "" : choices[i].toString())));
      }

      writer.print("\" ");

      writer.print("Values=\"");

      // Values come from the same merged getter, so entry i here pairs with entry i in Choices.
      Object[] values = ((ChoicePainter) painter).getValues();

      for(int i = 0; i < values.length; i++) {
         if(i > 0) {
            writer.print(",");
         }

         writer.print(Tool.byteEncode2(Tool.encodeHTMLAttribute(
            values[i] == null ? "" : values[i].toString())));
      }

      writer.print("\" ");
      writer.print("Optional=\"");
      // print(boolean) writes true or false, which parseXML compares case-insensitively.
      writer.print(((ChoicePainter) painter).isOptional());
      writer.print("\" ");

      // Unlike the lists, the warning is not byte-encoded here, and parseXML likewise reads it
      // without byteDecode.
      if(!((ChoicePainter) painter).isWarningDefault()) {
         writer.print("useDefault=\"false\" ");
         String warning = ((ChoicePainter) painter).getWarningMessage();

         if(warning != null) {
            writer.print("warning=\"");
            writer.print(Tool.encodeHTMLAttribute(warning));
            writer.print("\" ");
         }
      }

      writer.print("Merged=\"");
      writer.print(((ChoicePainter) painter).isMerged());
      writer.print("\" ");

      super.writeFormAttributes(writer); // write form properties
      super.writeAttributes(writer); // write attributes
      super.writeProperties(writer); // write properties
      super.writeHyperlink(writer); // write hyperlink properties
      super.writeOnSubmit(writer, (FieldPainter) painter);
      super.writeOnMouseDown(writer, (FieldPainter) painter);

      writer.println("</ChoiceElement>");
   }

   /**
    * Parse the content of the paintable from an XML element.
    */
   public void parseXML(Element tag) throws Exception {
      // The new element and painter drop any earlier state; the setters below must run after this,
      // since each casts the new painter.
      elem = new ChoiceElementDef();
      painter = new ChoicePainter(elem);

      String str = null;

      if((str = Tool.getAttribute(tag, "Choices")) != null) {
         ((ChoicePainter) painter).setChoices(Tool.split(
            Tool.byteDecode(str), ','));
      }

      if((str = Tool.getAttribute(tag, "Values")) != null) {
         ((ChoicePainter) painter).setValues(Tool.split(
            Tool.byteDecode(str), ','));
      }

      // Selected is read after Choices and Values so setSelectedItem can map a choice label to its
      // value; read before them, the lists would still be empty and the raw string would be kept.
      if((str = Tool.getAttribute(tag, "Selected")) != null) {
         ((ChoicePainter) painter).setSelectedItem(Tool.byteDecode(
            str));
      }

      if((str = Tool.getAttribute(tag, "Optional")) != null) {
         ((ChoicePainter) painter).setOptional(str.equalsIgnoreCase(
            "true"));
      }

      if((str = Tool.getAttribute(tag, "useDefault")) != null) {
         ((ChoicePainter) painter).setWarningDefault(str.equalsIgnoreCase(
            "true"));
      }

      // The message is stored even when useDefault is true, but getWarningMessage then still
      // returns null.
      if((str = Tool.getAttribute(tag, "warning")) != null) {
         ((ChoicePainter) painter).setWarningMessage(str);
      }
      
      ((ChoicePainter) painter).setMerged(
         "true".equalsIgnoreCase(Tool.getAttribute(tag, "Merged")));

      // Merged, set just above, becomes false when the tag lacks that attribute, because the
      // literal is compared against a null attribute.
      super.parseFormAttributes(tag); // read form attributes
      super.parseHyperlink(tag); // read hyperlink attributes
      super.readOnSubmit(tag, (FieldPainter) painter);
      super.readOnMouseDown(tag, (FieldPainter) painter);
      super.parseAttributes(tag); // read attributes
   }
}
