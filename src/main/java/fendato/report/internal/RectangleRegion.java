package fendato.report.internal;

import fendato.util.Tool;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A named rectangular region of a painting, such as a legend item of a
 * chart, used for image maps and selections.
 */
public class RectangleRegion implements Region {
   /**
    * Create an empty region (read back with parseXML).
    */
   public RectangleRegion() {
   }

   /**
    * Create a region without a name.
    */
   public RectangleRegion(Rectangle2D rect) {
      this(null, (float) rect.getX(), (float) rect.getY(), (float) rect.getWidth(),
         (float) rect.getHeight());
   }

   /**
    * Create a named region.
    */
   public RectangleRegion(String name, float x, float y, float w, float h) {
      this.name = name;
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
   }

   /**
    * Get the name of the region.
    */
   @Override
   public String getName() {
      return name;
   }

   /**
    * Get the class name of the region.
    */
   @Override
   public String getClassName() {
      return "RectangleRegion";
   }

   /**
    * Get the bounding rectangle of the region.
    */
   @Override
   public Rectangle getBounds() {
      return new Rectangle2D.Float(x, y, w, h).getBounds();
   }

   /**
    * Draw the border of the region in the current color.
    */
   @Override
   public void drawBorder(Graphics g) {
      drawBorder(g, g.getColor(), 1);
   }

   /**
    * Draw the border of the region in a color.
    */
   @Override
   public void drawBorder(Graphics g, Color color) {
      drawBorder(g, color, 1);
   }

   /**
    * Draw the border of the region with a line width.
    */
   @Override
   public void drawBorder(Graphics g, int size) {
      drawBorder(g, g.getColor(), size);
   }

   /**
    * Draw the border of the region in a color with a line width.
    */
   @Override
   public void drawBorder(Graphics g, Color color, int size) {
      Color ocolor = g.getColor();
      Rectangle r = getBounds();

      g.setColor(color);

      for(int i = 0; i < size; i++) {
         g.drawRect(r.x + i, r.y + i, r.width - 2 * i, r.height - 2 * i);
      }

      g.setColor(ocolor);
   }

   /**
    * Check if a point is inside the region.
    */
   @Override
   public boolean contains(float px, float py) {
      return px >= x && py >= y && px < x + w && py < y + h;
   }

   /**
    * Write the region as a region tag that names its class.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<region class=\"" + getClass().getName() + "\"");

      if(name != null) {
         writer.print(" name=\"" + Tool.escape(name) + "\"");
      }

      writer.println(" x=\"" + x + "\" y=\"" + y + "\" width=\"" + w + "\" height=\"" + h +
         "\"/>");
   }

   /**
    * Read the region from its region tag.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      x = Float.parseFloat(Tool.getAttribute(elem, "x"));
      y = Float.parseFloat(Tool.getAttribute(elem, "y"));
      w = Float.parseFloat(Tool.getAttribute(elem, "width"));
      h = Float.parseFloat(Tool.getAttribute(elem, "height"));
   }

   /**
    * Write the region: the name (empty for none), then x, y, width, height.
    */
   @Override
   public void writeData(DataOutputStream os) throws IOException {
      os.writeUTF(name == null ? "" : name);
      os.writeFloat(x);
      os.writeFloat(y);
      os.writeFloat(w);
      os.writeFloat(h);
   }

   @Override
   public String toString() {
      return "RectangleRegion[" + name + "," + x + "," + y + "," + w + "," + h + "]";
   }

   private String name;
   private float x, y, w, h;
}
