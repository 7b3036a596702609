/*
 * Holds a named ellipse given by its float bounding box and answers region queries on it:
 * whole-pixel bounds, point hit tests and border painting. The same five values go out as an XML
 * element, which parseXML reads back, or as binary data.
 */
package fendato.report.internal;

import fendato.util.Tool;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A named elliptic region of a painting, used for image maps and selections.
 */
public class EllipseRegion implements Region {
   /**
    * Create an empty region (read back with parseXML).
    */
   public EllipseRegion() {
   }

   /**
    * Create a named region of the ellipse in a bounding box.
    */
   public EllipseRegion(String name, float x, float y, float w, float h) {
      this.name = name;
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getClassName() {
      return "EllipseRegion";
   }

   @Override
   public Rectangle getBounds() {
      // The float box is widened outward to whole pixels. For x 0.5 and width 10, the bounds are x
      // 0 and width 11.
      return new Ellipse2D.Float(x, y, w, h).getBounds();
   }

   @Override
   public void drawBorder(Graphics g) {
      drawBorder(g, g.getColor(), 1);
   }

   @Override
   public void drawBorder(Graphics g, Color color) {
      drawBorder(g, color, 1);
   }

   @Override
   public void drawBorder(Graphics g, int size) {
      drawBorder(g, g.getColor(), size);
   }

   @Override
   public void drawBorder(Graphics g, Color color, int size) {
      Color ocolor = g.getColor();
      Rectangle r = getBounds();
      g.setColor(color);

      // Each pass draws an oval one pixel further in on every side. Size 3 on bounds 0,0,20,10
      // draws 20 by 10 at 0,0, then 18 by 8 at 1,1, then 16 by 6 at 2,2. A size of 0 or less draws
      // nothing.
      for(int i = 0; i < size; i++) {
         g.drawOval(r.x + i, r.y + i, r.width - 2 * i, r.height - 2 * i);
      }

      // The caller's color is put back so the border does not change later painting.
      g.setColor(ocolor);
   }

   @Override
   public boolean contains(float px, float py) {
      // Tests against the ellipse itself, so the corners of the bounding box count as outside.
      return new Ellipse2D.Float(x, y, w, h).contains(px, py);
   }

   @Override
   public void writeXML(PrintWriter writer) {
      // The class attribute uses the runtime class name, so a subclass writes its own name here.
      writer.print("<region class=\"" + getClass().getName() + "\"");

      if(name != null) {
         writer.print(" name=\"" + Tool.escape(name) + "\"");
      }

      writer.println(" x=\"" + x + "\" y=\"" + y + "\" width=\"" + w + "\" height=\"" + h +
         "\"/>");
   }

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
      return "EllipseRegion[" + name + "," + x + "," + y + "," + w + "," + h + "]";
   }

   private String name;
   private float x, y, w, h;
}
