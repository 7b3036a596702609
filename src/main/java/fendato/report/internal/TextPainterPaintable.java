/*
 * Paints and serializes a text box paintable whose painter is a TextPainter. writeXML prints a
 * TextBoxElement tag with the painter's border, shape, alignment, spacing, padding, colors, corner
 * size and font, then the inherited attributes, properties and hyperlink, and finally the text in
 * a CDATA section. parseXML reads the same attributes back into a new TextPainter over a new
 * TextBoxElementDef and installs it as the painter. paintBg fills the background as a rounded
 * rectangle, an inset rectangle or the superclass shape, depending on the painter and its shape.
 * getText and setText cast the painter, so they need a TextPainter to be installed.
 */
package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.StyleFont;
import fendato.report.TextBoxElement;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * TextPainterPaintable extends PainterPainbale to provide serialization
 * of text painter specific properties.
 *
 */
public class TextPainterPaintable extends PainterPaintable {
   /**
    * Constructor.
    */
   public TextPainterPaintable() {
      super(new TextBoxElementDef());
   }

   public TextPainterPaintable(float x, float y, float w, float h,
      Dimension size, int ridx, int cidx, ReportElement elem,
      Painter painter, int rspan, int cspan, int row)
   {
      super(x, y, w, h, size, ridx, cidx, elem, painter, rspan, cspan, row);

      if(elem != null) {
	 // Any non-null element passed here must implement TextBased, or the cast throws
	 // ClassCastException.
	 setDrillHyperlinks(((TextBased) elem).getDrillHyperlinks());
      }
   }

   /**
    * Get the text associated with this painter.
    */
   public String getText() {
      return ((TextPainter) getPainter()).getText();
   }

   /**
    * Set the text associated with this painter.
    */
   public void setText(String text) {
      ((TextPainter) getPainter()).setText(text);
   }

   /**
    * Paint the background of the painter.
    */
   protected void paintBg(Graphics g, Painter painter, float w, float h) {
      // shape 2 is drawn as a rounded rectangle
      if(this.painter instanceof TextPainter &&
         ((TextPainter) this.painter).getShape() == 2)
      {
	 Dimension asize;
	 // The shadow width plus one pixel is left unfilled at the right and bottom, so the fill does
	 // not cover the shadow; for example, w=100 with shadow 3 fills a width of 96.
	 int shadowSize = ((TextPainter) this.painter).getShadowWidth();

	 if((asize = ((TextPainter) this.painter).getCornerSize()) == null) {
	    // Without a corner size, the arc defaults to 5 by 5.
	    asize = new Dimension(5, 5);
	 }

	 g.setColor(getBackground());
	 g.fillRoundRect((int) x, (int) y, (int) (w - shadowSize - 1),
			 (int) (h - shadowSize - 1), asize.width, asize.height);
      }
      else if(this.painter instanceof TextPainter) {
         final TextPainter txt = (TextPainter) this.painter;
         final Insets insets = txt.getBorders();
         // a hack to handle thin line cleanly when printing
         // use the right and bottom border size to determine the shrinkage
         final int rright = insets == null ? txt.getBorder() : insets.right;
         final int rbottom = insets == null ? txt.getBorder() : insets.bottom;
         // Each line width is halved and capped at 0.5 to get the shrink on that side; for
         // example, 0.5 shrinks by 0.25, while 1 or 3 shrink by 0.5.
         float lineWidth2 = Common.getLineWidth(rright);
         float lineHeight2 = Common.getLineWidth(rbottom);
         float r1 = lineWidth2 > 1 ? 0.5f : lineWidth2 / 2f;
         float r2 = lineHeight2 > 1 ? 0.5f : lineHeight2 / 2f;

         g.setColor(getBackground());
         // The fill is narrowed only at the right and bottom, by r1 and r2, and the origin stays
         // at x, y.
         Common.fillRect(g, x, y, w - r1, h - r2);
      }
      else {
	 super.paintBg(g, painter, w, h);
      }
   }

   /**
    * Check if this paintable is waiting to get data from the report.
    */
   public boolean isWaitingForReport() {
      // True only for a TextPainter whose text lens is a HeaderTextLens; any other painter returns
      // false.
      return painter instanceof TextPainter &&
	 ((TextPainter) painter).getTextLens() instanceof HeaderTextLens;
   }

   public void writeXML(PrintWriter writer) {
      try {
	 // A failing cast or any other exception below is caught and logged, which can leave a partly
	 // written tag in the writer.
	 TextPainter painter = (TextPainter) this.painter;
	 TextBoxElement elem = (TextBoxElement) this.elem;

	 writer.print("<TextBoxElement ");
	 // Attributes are matched by name when parsing, so the order written here does not matter.
	 writer.print("Border=\"" + painter.getBorder() + "\" " +
		      "Shape=\"" + painter.getShape() + "\" " +
		      "Justify=\"" + painter.isJustify()  + "\" " +
                      "TextAlignment=\"" + painter.getTextAlignment()  + "\" " +
                      "TextSpacing=\"" + painter.getSpacing()  + "\" " +
                      "Shadow=\"" + painter.isShadow() + "\" ");

	 Insets insets;

	 if((insets = painter.getPadding()) != null) {
	    // The values are written in top, left, bottom, right order, which is the argument order of
	    // the Insets constructor used when parsing.
	    writer.print("Padding=\"" +
			 insets.top + "," + insets.left + "," + 
			 insets.bottom + "," + insets.right + "\" ");
	 }

	 if(painter.getBorderColor() != null) {
	    writer.print("BorderColor=\"" +
			 painter.getBorderColor().getRGB() + "\" ");
	 }

         // border top/left/bottom/right
         insets = painter.getBorders();
         if(insets != null) {
            writer.print("Borders=\"" +
                         insets.top + "," + insets.left + "," +
                         insets.bottom + "," + insets.right + "\" ");
         }

	 Dimension asize;

	 if((asize = painter.getCornerSize()) != null) {
	    writer.print("CornerWidth=\"" + asize.width + "\" " +
			 "CornerHeight=\"" + asize.height + "\" ");
	 }
	 else {
	    // A null corner size is written as 0 by 0, which parsing reads back as null so the
	    // 5 by 5 default still applies.
	    writer.print("CornerWidth=\"0\" " + "CornerHeight=\"0\" ");
	 }

	 Font font;

	 if((font = painter.getFont()) != null) {
	    writer.print("TextFont=\"" + StyleFont.toString(font) + "\" ");
	 }

	 Color color;

	 if((color = painter.getForeground()) != null) {
	    writer.print("TextForeground=\"" + color.getRGB() + "\" ");
	 }

	 writeAttributes(writer);
	 writeProperties(writer);

	 // The hyperlink is written before the text body, so all attributes come before the CDATA
	 // content.
	 writeHyperlink(writer);

	 // Text set on the painter takes priority, and the element's text is used only when the
	 // painter's text is null.
	 String text = painter.getText() == null ?
	    elem.getText() : painter.getText();

	 if(text != null) {
	    text = cdata(text);
	 }

	 writer.println("<![CDATA[" + text + "]]>");
	 writer.println("</TextBoxElement>");
      }
      catch(Exception e) {
	 ReportLog.print(e, ReportLog.ERROR);
      }
   }

   /**
    * Read the text painter from an XML element.
    */
   public void parseXML(Element elem0) throws Exception {
      // Parsing always starts from a new element and painter, so nothing from an earlier parse or
      // from the constructor carries over.
      this.elem = new TextBoxElementDef();
      TextPainter painter = new TextPainter(this.elem);
      String str;

      // Each attribute is optional, and a missing one leaves the TextPainter default in place; a
      // malformed number throws NumberFormatException out of parseXML.
      if((str = Tool.getAttribute(elem0, "Border")) != null) {
	 painter.setBorder(Integer.parseInt(str));
      }

      if((str = Tool.getAttribute(elem0, "Shape")) != null) {
	 painter.setShape(Integer.parseInt(str));
      }

      if((str = Tool.getAttribute(elem0, "Justify")) != null) {
	 painter.setJustify(Boolean.valueOf(str));
      }

      if((str = Tool.getAttribute(elem0, "TextAlignment")) != null) {
         painter.setTextAlignment(Integer.parseInt(str));
      }

      if((str = Tool.getAttribute(elem0, "Shadow")) != null) {
         painter.setShadow(Boolean.valueOf(str));
      }

      if((str = Tool.getAttribute(elem0, "Padding")) != null) {
	 // Four comma-separated parts are expected in top, left, bottom, right order; fewer parts
	 // throw ArrayIndexOutOfBoundsException.
	 String[] strs = Tool.split(str, ',');
	 painter.setPadding(
	    new Insets(Integer.parseInt(strs[0]), Integer.parseInt(strs[1]),
		       Integer.parseInt(strs[2]), Integer.parseInt(strs[3])));
      }

      if((str = Tool.getAttribute(elem0, "BorderColor")) != null) {
	 painter.setBorderColor(new Color(Integer.parseInt(str)));
      }

      // border top/left/bottom/right
      if((str = Tool.getAttribute(elem0, "Borders")) != null) {
         String[] strs = Tool.split(str, ',');
         painter.setBorders(
            new Insets(Integer.parseInt(strs[0]), Integer.parseInt(strs[1]),
                       Integer.parseInt(strs[2]), Integer.parseInt(strs[3])));
      }

      // Both corner dimensions start at 0, so a missing attribute counts as 0 when the corner size
      // is decided further down.
      int cornerWidth = 0;
      int cornerHeight = 0;

      if((str = Tool.getAttribute(elem0, "CornerWidth")) != null) {
	 cornerWidth = Integer.parseInt(str);
      }

      if((str = Tool.getAttribute(elem0, "CornerHeight")) != null) {
	 cornerHeight = Integer.parseInt(str);
      }

      if((str = Tool.getAttribute(elem0, "TextFont")) != null) {
	 painter.setFont(StyleFont.decode(str));
      }

      if((str = Tool.getAttribute(elem0, "TextForeground")) != null) {
	 painter.setForeground(new Color(Integer.parseInt(str)));
      }

      if((str = Tool.getAttribute(elem0, "TextSpacing")) != null) {
         painter.setSpacing(Integer.parseInt(str));
      }

      // Set after both corner attributes are read; a missing one stays 0, and 0 by 0 stays null.
      if(cornerWidth != 0 || cornerHeight != 0) {
         painter.setCornerSize(new Dimension(cornerWidth, cornerHeight));
      }
      // The text comes from the element's value, which holds the CDATA content written by
      // writeXML.
      painter.setText(Tool.getValue(elem0));
      this.painter = painter;

      // The hyperlink and the inherited attributes are read after the painter has been installed.
      parseHyperlink(elem0);
      parseAttributes(elem0);
   }
}
