/*
 * Draws the design-time outline of an edit region: EditRegionElementDef.print creates one at
 * design time with the region's box and inserts it ahead of the region's own paintables. paint
 * strokes a thin green rectangle and, for a blank region, also prints a centered placeholder label
 * clipped to the box. The bounds round-trip through writeXML and parseXML. Java serialization
 * stores the fields by default and the element through DefaultContext.
 */
package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.report.StyleConstants;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * An EditRegionPaintable represents an edit region.
 *
 */
public class EditRegionPaintable extends BasePaintable {
   /**
    * Default constructor.
    */
   public EditRegionPaintable() {
   }

   /**
    * Constructor.
    */
   public EditRegionPaintable(float x, float y, float width, float height,
                              boolean blank, ReportElement elem)
   {
      super(elem);

      this.x = x;
      this.y = y;
      this.height = height;
      this.width = width;
      this.blank = blank;
   }

   /**
    * Paint the edit region outline.
    */
   public void paint(Graphics g) {
      float y = this.y;
      // The caller's colour is saved here and restored at the end, so later painting on the same
      // Graphics is unaffected.
      Color color = g.getColor();

      g.setColor(new Color(64, 255, 128));

      int style = StyleConstants.THIN_LINE;
      // The top edge sits one unit above y, while the bottom edge is at y + height.
      Common.drawHLine(g, y - 1, x, x + width, style, 0,
                       style);
      Common.drawVLine(g, x, this.y, this.y + height, style, 0,
                       style);
      Common.drawHLine(g, this.y + height, x, x + width, style, style,
                       0);
      Common.drawVLine(g, x + width, this.y, this.y + height, style, style,
                       0);

      if(blank) {
         Font normal = new Font("Dialog", Font.ITALIC, 10);
         String text = Catalog.getCatalog().getString("<< Blank Editable Region >>");
         Shape old = g.getClip();

         // Clipping to the box keeps a long label from spilling outside the outline; the old clip
         // is put back afterwards.
         g.setClip((int) x, (int) this.y, (int) width, (int) height);
         g.setFont(normal);
         g.setColor(new Color(62, 62, 62));
         // Centers the label horizontally: with width 200 and a text width of 120 it starts at x +
         // 40. The baseline is the font ascent plus 4 below the top edge.
         g.drawString(text, (int) (x + (width - Common.stringWidth(text, normal)) / 2),
                      (int) (this.y + Common.getAscent(normal) + 4));
         g.setClip(old);
      }

      g.setColor(color);
   }

   /**
    * Get bounds of this paintable.
    */
   public Rectangle getBounds() {
      // The int casts truncate, so an x of 10.7 becomes 10.
      return new Rectangle((int) x, (int) y, (int) width, (int) height);
   }

   /**
    * Set the location of an element.
    */
   public void setLocation(Point pos) {
      this.x = pos.x;
      this.y = pos.y;
   }

   /**
    * Get the location of the paintable in the page.
    */
   public Point getLocation() {
      return new Point((int) x, (int) y);
   }

   /**
    * Write xml representation of this paintable to a print writer.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      Rectangle bounds = getBounds();

      writer.print("<EditRegionElement LocationX=\"" + bounds.getX() +
                   "\" LocationY=\"" + bounds.getY() + "\" Width=\"" +
                   bounds.getWidth() + "\" Height=\"" + bounds.getHeight() +
                   "\" ");

      writeAttributes(writer);
      writeProperties(writer);
      writer.println("</EditRegionElement>");
   }

   /**
    * Parse a xml element representation of this paintable.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val;

      // Each attribute is optional, and a missing one keeps the current value. A value that is not
      // a number makes parseFloat throw NumberFormatException.
      if((val = Tool.getAttribute(elem, "LocationX")) != null) {
         x = Float.parseFloat(val);
      }

      if((val = Tool.getAttribute(elem, "LocationY")) != null) {
         y = Float.parseFloat(val);
      }

      if((val = Tool.getAttribute(elem, "Width")) != null) {
         width = Float.parseFloat(val);
      }

      if((val = Tool.getAttribute(elem, "Height")) != null) {
         height = Float.parseFloat(val);
      }
   }

   /**
    * Read back the element.
    */
   private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
      // The element comes back as a DefaultContext rather than the original element type. It must
      // be read after the default fields, matching the order used in writeObject.
      s.defaultReadObject();

      elem = new DefaultContext();
      ((DefaultContext) elem).read(s);
   }

   /**
    * Write this element.
    */
   private void writeObject(ObjectOutputStream s) throws IOException {
      s.defaultWriteObject();
      DefaultContext.write(s, elem);
   }

   float x;
   float y;
   float width;
   float height;
   boolean blank = false;
}
