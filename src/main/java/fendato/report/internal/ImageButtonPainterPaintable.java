/*
 * Writes an image button paintable out as an XML element and rebuilds one from that XML. writeXML
 * emits form attributes, general attributes, properties, hyperlink, an embedded image and the
 * submit and mouse-down handlers. parseXML reads the same pieces back into a fresh element and
 * painter, with the image restored as the painter's icon.
 */
package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ImageButton paintable paints the image button.
 *
 */
public class ImageButtonPainterPaintable extends FieldPainterPaintable {
   /**
    * Builds a paintable with a new empty element so that parseXML can fill it in.
    */
   public ImageButtonPainterPaintable() {
      super(new ImageButtonElementDef());
   }

   public ImageButtonPainterPaintable(float cx, float cy, float w, float h,
				      Dimension sz, int row, int col, 
				      ReportElement elem, Painter p,
				      int sx, int sy, int mergeRow) {
      super(cx, cy, w, h, sz, row, col, elem, p, sx, sy, mergeRow);
   }

   /**
    * Write the def to a XML stream.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<ImageButtonElement ");
      writeFormAttributes(writer);
      writeAttributes(writer);
      writeProperties(writer);
      writeHyperlink(writer);
      String resource = ((ImageButtonElementDef) elem).getResource();
      Image image = ((ImageButtonPainter) painter).getIcon();

      // Tries loading the named resource again if the painter's icon is null.
      if(image == null && resource != null && resource.length() > 0) {
	 image = Tool.getImage(this, resource);
      }

      // Falls back to a light gray 40x18 raised box, the same placeholder the painter draws, so an
      // image is always written.
      if(image == null) {
	 // default image
	 image = Tool.createImage(40, 18, false);
	 Graphics g = image.getGraphics();
	 g.setColor(Color.lightGray);
	 g.fillRect(0, 0, 40, 18);
	 g.draw3DRect(0, 0, 39, 17, true);
      }

      writeImage(writer, image);
      writeOnSubmit(writer, (FieldPainter) painter);
      writeOnMouseDown(writer, (FieldPainter) painter);
      writer.println("</ImageButtonElement>");
   }

   /**
    * Parse a painter from XML stream.
    * @param tag the tag presentation information.
    */
   @Override
   public void parseXML(Element tag) throws Exception {
      elem = new ImageButtonElementDef();

      Node node = Tool.getChildNodesByTagName(tag, "Image").item(0);
      Image image = parseImage((Element) node);
      // The painter is created after the new element so that it belongs to that element, and it
      // takes the parsed image as its icon.
      painter = new ImageButtonPainter(elem);
      ((ImageButtonPainter) painter).setIcon(image);
      parseFormAttributes(tag);
      parseHyperlink(tag);
      readOnSubmit(tag, (FieldPainter) painter);
      readOnMouseDown(tag, (FieldPainter) painter);
      parseAttributes(tag);
   }
}
