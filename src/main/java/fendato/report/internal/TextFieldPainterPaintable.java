/*
 * Serializes a text field's painter state to and from XML. writeXML emits the text, the optional
 * flag and, when the default warning is off, the warning settings, then hands shared form,
 * attribute, property, hyperlink and event output to inherited writers. parseXML builds a fresh
 * element and painter and reads the same attribute names back, so the two methods must stay in
 * step.
 */
package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * TextFieldPainterPaintable writes the text field element.
 */
public class TextFieldPainterPaintable extends FieldPainterPaintable {
   /**
    * Bean constructor.
    */
   public TextFieldPainterPaintable() {
      // A blank element lets the bean be created without arguments; parseXML later swaps in its
      // own element.
      super(new TextFieldElementDef());
   }

   /**
    * Constructor.
    */
   public TextFieldPainterPaintable(float x, float y, float width, float height,
                                    Dimension pmax,
                                    int layoutWidth, int layoutHeight,
                                    ReportElement elem, Painter painter,
                                    int vpage, int hpage, int interval) {
      super(x, y, width, height, pmax, layoutWidth, layoutHeight, elem,
            painter, vpage, hpage, interval);
   }

   /**
    * Write the element as XML.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<TextFieldElement ");

      TextFieldPainter painter = (TextFieldPainter) this.painter;
      String text = painter.getText();

      // The painter's text starts as null until setText is called, so an unset field is written as
      // Text="".
      if(text == null) {
         text = "";
      }

      writer.print("Text=\"" + escape(text) + "\" ");
      writer.print("Optional=\"" + painter.isOptional() + "\" ");

      // Warning attributes appear only when the default is off: useDefault false with warning
      // "Required" writes useDefault="false" warning="Required", while a null warning writes only
      // useDefault.
      if(!painter.isWarningDefault()) {
         writer.print("useDefault=\"false\" ");

         if(painter.getWarningMessage() != null) {
            writer.print("warning=\"");
            writer.print(escape(String.valueOf(painter.getWarningMessage())));
            writer.print("\" ");
         }
      }

      writeFormAttributes(writer);
      writeAttributes(writer);
      writeProperties(writer);
      writeHyperlink(writer);
      writeOnSubmit(writer, (FieldPainter)painter);
      writeOnMouseDown(writer, (FieldPainter)painter);

      writer.println("</TextFieldElement>");
   }

   /**
    * Parse the XML element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      // Fresh objects discard earlier state, so attributes missing from the XML leave the painter
      // defaults: optional true and default warning true.
      super.elem = new TextFieldElementDef();
      super.painter = new TextFieldPainter(super.elem);

      String text = Tool.getAttribute(elem, "Text");

      if(text != null) {
         ((TextFieldPainter) super.painter).setText(text);
      }

      String optional = Tool.getAttribute(elem, "Optional");

      // Any value other than a case-insensitive "true", such as "yes", makes the field not
      // optional.
      if(optional != null) {
         ((TextFieldPainter) super.painter).setOptional(
            optional.equalsIgnoreCase("true"));
      }

      String hasDefaultWarning = Tool.getAttribute(elem, "useDefault");

      if(hasDefaultWarning != null) {
         ((TextFieldPainter) super.painter).setWarningDefault(
            hasDefaultWarning.equalsIgnoreCase("true"));
      }

      String warning = Tool.getAttribute(elem, "warning");

      if(warning != null) {
         ((TextFieldPainter) super.painter).setWarningMessage(warning);
      }

      parseFormAttributes(elem);
      parseHyperlink(elem);
      readOnSubmit(elem, (FieldPainter) super.painter);
      readOnMouseDown(elem, (FieldPainter) super.painter);
      parseAttributes(elem);
   }
}
