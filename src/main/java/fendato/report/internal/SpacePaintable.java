/*
 * Holds the rectangle reserved by a space element and, when drawing is enabled, paints a row of
 * small gray ticks across it as a visible marker. The rectangle passed in is kept by reference, so
 * setLocation moves both the caller's rectangle and the one getBounds returns. XML writing emits
 * the box and the attributes that parseXML reads back, and serialization stores the box plus a
 * minimal element form.
 */
package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Paintable for a space element.
 *
 */
public class SpacePaintable extends BasePaintable {
   public SpacePaintable(ReportElement elem, Rectangle rect, boolean draw) {
      super(elem);
      box = rect;
      this.draw = draw;
   }

   /**
    * Paint the component.
    */
   public void paint(Graphics g) {
      if(draw) {
	 g.setColor(Color.gray);
	 Rectangle rect0 = g.getClipBounds();
	 // With no clip the whole box is used; otherwise only the visible part of the box gets ticks.
	 rect0 = (rect0 == null) ? box : box.intersection(rect0);
	 // Example: a clipped box at x=10, y=0, width 12, height 10 gives y0 = 5 and two-pixel ticks
	 // at x = 12, 16 and 20.
	 int y0 = rect0.y + rect0.height / 2;
	 for(int x = rect0.x + 2; x < rect0.x + rect0.width; x += 4) {
	    Common.drawLine(g, x, y0, x, y0 + 1);
	 }
      }
   }

   /**
    * Get the paintable bounds.
    * @return the bounding area.
    */
   public Rectangle getBounds() {
      return box;
   }

   /**
    * Change the location of this paintable.
    */
   public void setLocation(Point loc) {
      box.x = loc.x;
      box.y = loc.y;
   }

   /**
    * Get the location of this paintable.
    */
   public Point getLocation() {
      return new Point(box.x, box.y);
   }

   private void readObject(ObjectInputStream in)
      throws ClassNotFoundException, IOException
   {
      in.defaultReadObject();
      // Same order as writeObject: default fields, then the element's minimal form.
      elem = new BaseElement();
      ((BaseElement) elem).readObjectMin(in);
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      ((BaseElement) elem).writeObjectMin(out);
   }

   /**
    * Write the XML representation.
    */
   @Override
   public void writeXML(PrintWriter out) {
      out.print("<SpaceElement ");
      out.print(" X=\"" + box.x + "\" Y=\"" + box.y + "\"");
      out.print(" Width=\"" + box.width + "\" Height=\"" + box.height + "\" ");
      writeAttributes(out);
      writeProperties(out);
      out.println("</SpaceElement>");
   }

   /**
    * Parse the XMl representation.
    */
   @Override
   public void parseXML(Element elem0) throws Exception {
      // Attributes that are missing leave the matching box field at 0; the common attributes are
      // parsed after the geometry.
      elem = new BaseElement();
      ((BaseElement) elem).setType("Space");
      box = new Rectangle();
      String val;
      if((val = Tool.getAttribute(elem0, "X")) != null) {
	 box.x = Integer.parseInt(val);
      }
      if((val = Tool.getAttribute(elem0, "Y")) != null) {
	 box.y = Integer.parseInt(val);
      }
      if((val = Tool.getAttribute(elem0, "Width")) != null) {
	 box.width = Integer.parseInt(val);
      }
      if((val = Tool.getAttribute(elem0, "Height")) != null) {
	 box.height = Integer.parseInt(val);
      }
      parseAttributes(elem0);
   }

   Rectangle box;
   /**
    * Transient, so a deserialized copy never draws the marker, and parseXML never sets it either.
    */
   transient boolean draw = false;
}
