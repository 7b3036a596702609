/*
 * Serializes a text box element's layout settings, border, shape and text to XML and reads them
 * back into the text box info. Attributes hold the numeric and flag settings plus an optional
 * border color and per-side border widths; the text goes into a CDATA section inside a text child
 * element. Parsing applies each attribute only when present and sets the text from the first text
 * child, or to null when there is none.
 */
package fendato.analytic.adhoc.info;

import fendato.report.internal.info.TextBoxElementInfo;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Insets;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TextBoxProperties stores all the properties of a TextBox element
 * no matter what TextBox element is.
 *
 */
public class TextBoxProperties extends BaseElementProperties {
   /**
    * Constructor.
    */
   public TextBoxProperties(TextBoxElementInfo info) {
      super(info);
   }

   public String getTagName() {
      return "textBoxProperties";
   }

   /**
    * Write the attributes of the element.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      TextBoxElementInfo tdi = (TextBoxElementInfo)info;
      writer.print(" justify=\"" + tdi.isJustify() + "\"");
      writer.print(" spacing=\"" + tdi.getSpacing() + "\"");
      writer.print(" border=\"" + tdi.getBorder() + "\"");
      writer.print(" talignment=\"" + tdi.getTextAlignment() +
		   "\"");
      writer.print(" shape=\"" + tdi.getShape() +
		   "\"");
      // The border color is written as the packed integer from getRGB, which includes the alpha
      // byte.
      if ( tdi.getBorderColor() != null) {
	 writer.print(" borderColor=\"" +
		      tdi.getBorderColor().getRGB() + "\"");
      }

      if ( tdi.getBorders() != null) {
	 Insets borders = tdi.getBorders();
	 // Border widths are written in the order top, left, bottom, right; a top of 1, left 2, bottom
	 // 3 and right 4 gives "1,2,3,4".
	 String temp = "" + borders.top +
	    "," + borders.left + "," + borders.bottom + "," + borders.right;
	 writer.print(" borders=\"" + temp + "\"");
      }
   }

   /**
    * Write the contents.
    */
   protected void writeContents(PrintWriter writer) {
      TextBoxElementInfo tdi = (TextBoxElementInfo)info;
      String text = tdi.getText();

      if( text !=null ) {
	 writer.print("<text>");
	 writer.print("<![CDATA[");
	 // Each "]]>" in the text is split across two CDATA sections, so "a]]>b" is written as
	 // a]]]]><![CDATA[>b and reads back as a]]>b.
	 writer.print(text.replace("]]>", "]]]]><![CDATA[>"));
	 writer.print("]]>");
	 writer.print("</text>");
      }
   }

   /**
    * Parse the attributes of the element.
    * @param elem XML element.
    */
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      TextBoxElementInfo tdi = (TextBoxElementInfo)info;
      String attr = "";

      // Any case of "true" enables justification; any other value disables it.
      if( (attr=Tool.getAttribute(elem, "justify")) != null) {
	 tdi.setJustify(attr.equalsIgnoreCase("true"));
      }

      if( (attr=Tool.getAttribute(elem, "spacing")) != null ) {
	 tdi.setSpacing(Integer.parseInt(attr));
      }

      if( (attr=Tool.getAttribute(elem, "border")) != null ) {
	 tdi.setBorder(Integer.parseInt(attr));
      }

      if( (attr=Tool.getAttribute(elem, "talignment")) != null ) {
	 tdi.setTextAlignment(Integer.parseInt(attr));
      }

      if( (attr=Tool.getAttribute(elem, "shape")) != null ) {
	 tdi.setShape(Integer.parseInt(attr));
      }

      if( (attr=Tool.getAttribute(elem, "borderColor")) != null) {
	 // Color(int) takes only the low 24 bits, so the color is read back fully opaque.
	 tdi.setBorderColor(new Color(Integer.parseInt(attr)));
      }

      if ( (attr = Tool.getAttribute(elem, "borders")) != null) {
	 // Needs at least four comma-separated integers; they map to Insets in the same top, left,
	 // bottom, right order used by writeAttributes, so "1,2,3,4" sets top 1, left 2, bottom 3,
	 // right 4.
	 String[] bstr = Tool.split(attr, ',');
	 tdi.setBorders(new Insets( Integer.parseInt(bstr[0]),
				    Integer.parseInt(bstr[1]),
				    Integer.parseInt(bstr[2]),
				    Integer.parseInt(bstr[3])));
      }
   }

   /**
    * Parse the content of the element.
    * @param elem XML element.
    */
   protected void parseContents(Element elem) throws Exception {
      TextBoxElementInfo tdi = (TextBoxElementInfo)info;

      // Only the first text child is used; with none the text is set to null instead of left
      // unchanged.
      NodeList nl = Tool.getChildNodesByTagName(elem,"text");
      String s = null;

      if( nl != null && nl.getLength()>0) {
	 s = Tool.getValue(nl.item(0));
      }

      tdi.setText(s);
    }
}
