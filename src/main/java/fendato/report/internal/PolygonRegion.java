/*
 * Holds a named region as a java.awt.Polygon: bounds and point tests go to that polygon, and every
 * drawBorder overload passes through the one that takes a color and a size. writeXML puts the
 * points in comma-separated xs and ys attributes, which parseXML reads back into a new polygon.
 * writeData writes the same region in binary form.
 */
package fendato.report.internal;

import fendato.util.Tool;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A named polygon region of a painting, used for image maps and selections.
 */
public class PolygonRegion implements Region {
   /**
    * Create an empty region (read back with parseXML).
    */
   public PolygonRegion() {
      // With no points yet, getBounds, contains and the writers still work before parseXML fills
      // the region in.
      polygon = new Polygon();
   }

   /**
    * Create a named region of the points of a polygon.
    */
   public PolygonRegion(String name, int[] xs, int[] ys, int n) {
      this.name = name;
      this.polygon = new Polygon(xs, ys, n);
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getClassName() {
      return "PolygonRegion";
   }

   @Override
   public Rectangle getBounds() {
      return polygon.getBounds();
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
      // The caller's color is put back at the end, so drawing a border leaves the Graphics as it
      // was.
      Color ocolor = g.getColor();
      g.setColor(color);

      // each further line goes one point into the polygon's bounds
      for(int i = 0; i < size; i++) {
         // Each pass offsets a copy, so the region's own points never move.
         Polygon p = new Polygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
         Rectangle r = polygon.getBounds();

         for(int k = 0; k < p.npoints; k++) {
            // A vertex left of the bounds' center moves right by i and any other vertex moves
            // left; with bounds x=10 and width=20 the center is 20, so for i=2 a vertex at 12 goes
            // to 14 and one at 30 goes to 28.
            p.xpoints[k] += p.xpoints[k] < r.x + r.width / 2 ? i : -i;
            p.ypoints[k] += p.ypoints[k] < r.y + r.height / 2 ? i : -i;
         }

         g.drawPolygon(p);
      }

      g.setColor(ocolor);
   }

   @Override
   public boolean contains(float px, float py) {
      return polygon.contains(px, py);
   }

   @Override
   public void writeXML(PrintWriter writer) {
      // The class attribute holds the full Java class name, not the short one that getClassName
      // returns.
      writer.print("<region class=\"" + getClass().getName() + "\"");

      if(name != null) {
         writer.print(" name=\"" + Tool.escape(name) + "\"");
      }

      StringBuilder xs = new StringBuilder();
      StringBuilder ys = new StringBuilder();

      for(int i = 0; i < polygon.npoints; i++) {
         // The points (1,2) and (3,4) give xs="1,3" and ys="2,4".
         xs.append(i > 0 ? "," : "").append(polygon.xpoints[i]);
         ys.append(i > 0 ? "," : "").append(polygon.ypoints[i]);
      }

      writer.println(" xs=\"" + xs + "\" ys=\"" + ys + "\"/>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      String[] xs = Tool.split(Tool.getAttribute(elem, "xs"), ',');
      String[] ys = Tool.split(Tool.getAttribute(elem, "ys"), ',');
      polygon = new Polygon();

      // Points are paired only up to the shorter list, and empty x items are skipped.
      for(int i = 0; i < xs.length && i < ys.length; i++) {
         if(xs[i].length() > 0) {
            polygon.addPoint(Integer.parseInt(xs[i]), Integer.parseInt(ys[i]));
         }
      }
   }

   /**
    * Write the region: the name (empty for none), the number of points, then the points.
    */
   @Override
   public void writeData(DataOutputStream os) throws IOException {
      os.writeUTF(name == null ? "" : name);
      os.writeInt(polygon.npoints);

      for(int i = 0; i < polygon.npoints; i++) {
         os.writeInt(polygon.xpoints[i]);
         os.writeInt(polygon.ypoints[i]);
      }
   }

   @Override
   public String toString() {
      return "PolygonRegion[" + name + "," + polygon.npoints + "]";
   }

   private String name;
   private Polygon polygon;
}
