/*
 * Records a horizontal separator line already placed at a position, width, line style and advance,
 * paints it, and carries it through XML and Java serialization. The constructor takes values
 * worked out at print time, and getBounds derives the height from the style's line width plus the
 * advance. writeXML emits the style, the advance and the bounds, and parseXML reads those
 * attributes back into a fresh BaseElement typed "Separator". Serialization writes the default
 * fields and then a minimal form of the element, and readObject rebuilds the element in the same
 * order.
 */
package fendato.report.internal;

import fendato.report.FixedContainer;
import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This is the Paintable handler.
 *
 */
public class SeparatorPaintable extends BasePaintable {
   /**
    * Leaves position, width, style and advance at zero; parseXML or deserialization can fill them
    * in later.
    */
   public SeparatorPaintable() {
   }

   public SeparatorPaintable(float sx, float sy, float sw, int style, int adv,
                             ReportElement elem)
   {
      super(elem);
      x = sx;
      y = sy;
      w = sw;
      this.style = style;
      this.adv = adv;
      // Inside a FixedContainer the advance is dropped, so the bounds cover only the line
      // thickness. The cast requires elem to be a BaseElement.
      if(((BaseElement) elem).getParent() instanceof FixedContainer) {
	 this.adv = 0;
      }
   }

   public int getStyle() {
      return style;
   }

   private void setStyle(int style) {
      this.style = style;
   }

   private void setAdvance(int adv) {
      this.adv = adv;
   }

   private int getAdvance() {
      return adv;
   }

   public void paint(Graphics g) {
      g.setColor(elem.getForeground());
      // Only the line itself is drawn; the advance takes up space in getBounds but is never
      // painted.
      Common.drawHLine(g, y, x, x + w, style, 0, 0);
   }

   /**
    * Get the paintable bounds.
    * @return the bounding area.
    */
   public Rectangle getBounds() {
      // Height is the ceiling of line width plus advance, e.g. a line width of 1.5 with advance 4
      // gives ceil(5.5) = 6; x, y and w are truncated to int.
      return new Rectangle((int) x, (int) y, (int) w,
			   (int) Math.ceil(Common.getLineWidth(style) + adv));
   }

   /**
    * Change the location of this paintable.
    */
   public void setLocation(Point loc) {
      x = loc.x;
      y = loc.y;
   }

   /**
    * Get the location of this paintable.
    */
   public Point getLocation() {
      return new Point((int) x, (int) y);
   }

   /**
    * Set the width of the separator.
    */
   public void setWidth(float w) {
      this.w = w;
   }

   /**
    * Write the XML representation.
    */
   @Override
   public void writeXML(PrintWriter out) {
      Rectangle bounds = getBounds();
      out.print("<SeparatorElement ");
      // X, Y and Width come from getBounds, so they are truncated ints printed as doubles such as
      // "10.0", which parseXML reads back with Float.parseFloat.
      out.print("Style=\"" + getStyle() + "\" SeparatorAdvance=\"" +
         getAdvance() + "\" LocationX=\"" + bounds.getX() + "\" LocationY=\"" +
	 bounds.getY() + "\" Width=\"" + bounds.getWidth() + "\" ");
      writeAttributes(out);
      out.println("</SeparatorElement>");
      out.flush();
   }

   /**
    * Parse the XMl representation.
    */
   @Override
   public void parseXML(Element tag) throws Exception {
      // Replaces elem with a new BaseElement; any attribute that is missing leaves the current
      // field value, and non-numeric text throws out of the method.
      elem = new BaseElement();
      ((BaseElement) elem).setType("Separator");
      String str;
      parseAttributes(tag);
      if((str = Tool.getAttribute(tag, "LocationX")) != null) {
	 x = Float.parseFloat(str);
      }
      if((str = Tool.getAttribute(tag, "LocationY")) != null) {
	 y = Float.parseFloat(str);
      }
      if((str = Tool.getAttribute(tag, "Width")) != null) {
	 w = Float.parseFloat(str);
      }
      if((str = Tool.getAttribute(tag, "Style")) != null) {
	 setStyle(Integer.parseInt(str));
      }
      if((str = Tool.getAttribute(tag, "SeparatorAdvance")) != null) {
	 setAdvance(Integer.parseInt(str));
      }
   }

   private void readObject(ObjectInputStream in)
      throws ClassNotFoundException, IOException
   {
      // Must read in the same order writeObject writes: default fields first, then the element's
      // minimal form.
      in.defaultReadObject();
      elem = new BaseElement();
      ((BaseElement) elem).readObjectMin(in);
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      ((BaseElement) elem).writeObjectMin(out);
   }

   /**
    * Kept as floats so fractional sheet coordinates survive until getBounds or getLocation
    * truncates them.
    */
   private float x, y, w;
   private int style, adv;
}
