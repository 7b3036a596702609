package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.painter.ImagePainter;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ImagePainterPaintable is a component for rendering images.
 */
public class ImagePainterPaintable extends PainterPaintable {
  /**
   * Default constructor for serialization.
   */
  public ImagePainterPaintable() {
    super(new ImageElementDef());
  }

  /**
   * Creates an image painter paintable from the specified position and
   * sizes with a specified Painter.
   * @param h horizontal non-scaling ratio (0-1).
   * @param v vertical non-scaling ratio (0-1).
   * @param w horizontal visual cells occupied.
   * @param hh vertical visual rows occupied.
   * @param dim the measured size.
   * @param scalingMode the scaling mode.
   */
  public ImagePainterPaintable(float h, float v, float w, float hh,
    Dimension dim, int scalingMode, int alignment, ReportElement elem,
    Painter ptr, int r, int c, int span) {
    super(h, v, w, hh, dim, scalingMode, alignment, elem, ptr, r, c, span);
  }

  /**
   * This method is overridden to set the background color of the
   * image painter before painting.
   * @param g the Graphics object.
   * @param pt the painter.
   * @param w the width to render.
   * @param h the height to render.
   */
  protected void paintFg(Graphics g, Painter pt, float w, float h) {
    if(painter instanceof ImagePainter) {
      ((ImagePainter) painter).setBackground(getBackground());
    }

    super.paintFg(g, pt, w, h);
  }

  /**
   * Write the XML representation for this element.
   * @param writer the writer to write to.
   */
  public void writeXML(PrintWriter writer) {
    writer.print("<ImageElement ");
    writeAttributes(writer);
    writeProperties(writer);
    writeHyperlink(writer);
    writeImage(writer, ((ImagePainter) painter).getImage());
    writer.println("</ImageElement>");
  }

  /**
   * Parse the contents from the node.
   * @param elem the node contents to parse.
   * @exception Exception if error occurs.
   */
  public void parseXML(Element elem) throws Exception {
    this.elem = new ImageElementDef();

    NodeList nodes = Tool.getChildNodesByTagName(elem, "Image");
    Element node = (Element) nodes.item(0);

    painter = new ImagePainter(parseImage(node));
    parseHyperlink(elem);
    parseAttributes(elem);
  }
}
