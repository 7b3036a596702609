package fendato.report;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;

/**
 * The layout of a page: the page areas that hold the report's elements,
 * the shapes (lines, rectangles, ovals) drawn on the page, and the page
 * orientation. Shape coordinates are in pixels at 72 per inch.
 */
public class PageLayout implements Serializable, Cloneable {
   /**
    * Create a layout of page areas.
    */
   public PageLayout(PageArea[] areas) {
      this.areas = areas;
   }

   /**
    * Get the page areas.
    */
   public PageArea[] getPageAreas() {
      return areas;
   }

   /**
    * Set the page areas.
    */
   public void setPageAreas(PageArea[] areas) {
      this.areas = areas;
   }

   /**
    * Get the shapes drawn on the page.
    */
   public Shape[] getShapes() {
      return shapes;
   }

   /**
    * Set the shapes drawn on the page.
    */
   public void setShapes(Shape[] shapes) {
      this.shapes = shapes == null ? new Shape[0] : shapes;
   }

   /**
    * Get the orientation, StyleConstants.PORTRAIT or LANDSCAPE; null keeps
    * the report's.
    */
   public Integer getOrientation() {
      return orient;
   }

   /**
    * Set the orientation of the pages of this layout.
    */
   public void setOrientation(int orient) {
      this.orient = Integer.valueOf(orient);
   }

   /**
    * A shape drawn on a page: its line color and style, and a scale applied
    * when it is painted.
    */
   public abstract static class Shape implements Serializable, Cloneable {
      /**
       * Paint the shape.
       */
      public abstract void paint(Graphics g);

      /**
       * Get the bounds in pixels, before scaling.
       */
      public abstract java.awt.Rectangle getBounds();

      /**
       * Get the line color, null for black.
       */
      public Color getColor() {
         return color;
      }

      /**
       * Set the line color.
       */
      public void setColor(Color color) {
         this.color = color;
      }

      /**
       * Get the line style.
       */
      public int getStyle() {
         return style;
      }

      /**
       * Set the line style.
       */
      public void setStyle(int style) {
         this.style = style;
      }

      /**
       * Set the scale applied when the shape is painted.
       */
      public void setScale(double sx, double sy) {
         this.sx = sx;
         this.sy = sy;
      }

      /**
       * Set up the graphics to paint: color and scale.
       */
      protected Graphics prepare(Graphics g) {
         Graphics g2 = g.create();
         g2.setColor(color == null ? Color.black : color);

         if(g2 instanceof Graphics2D && (sx != 1 || sy != 1)) {
            ((Graphics2D) g2).scale(sx, sy);
         }

         return g2;
      }

      /**
       * Make a copy.
       */
      @Override
      public Object clone() {
         try {
            return super.clone();
         }
         catch(CloneNotSupportedException ex) {
            return null;
         }
      }

      private Color color;
      private int style = StyleConstants.THIN_LINE;
      private double sx = 1;
      private double sy = 1;
   }

   /**
    * A line, with an optional arrow head.
    */
   public static class Line extends Shape {
      /**
       * Create a line from 0,0 to 0,0.
       */
      public Line() {
      }

      /**
       * Create a line.
       */
      public Line(double x1, double y1, double x2, double y2) {
         this.x1 = x1;
         this.y1 = y1;
         this.x2 = x2;
         this.y2 = y2;
      }

      /**
       * Set the x of the start.
       */
      public void setX1(double x1) {
         this.x1 = x1;
      }

      /**
       * Set the y of the start.
       */
      public void setY1(double y1) {
         this.y1 = y1;
      }

      /**
       * Set the x of the end.
       */
      public void setX2(double x2) {
         this.x2 = x2;
      }

      /**
       * Set the y of the end.
       */
      public void setY2(double y2) {
         this.y2 = y2;
      }

      /**
       * Set if the line has an arrow head.
       */
      public void setArrow(boolean arrow) {
         this.arrow = arrow;
      }

      /**
       * Set where the arrow head is: 0 at the end, 1 at the start, 2 at
       * both.
       */
      public void setArrowLocation(int loc) {
         this.arrowLoc = loc;
      }

      @Override
      public void paint(Graphics g) {
         Graphics g2 = prepare(g);
         fendato.report.internal.Common.drawLine(g2, (float) x1, (float) y1, (float) x2,
                                                 (float) y2, getStyle());

         if(arrow) {
            if(arrowLoc != 1) {
               head(g2, x1, y1, x2, y2);
            }

            if(arrowLoc >= 1) {
               head(g2, x2, y2, x1, y1);
            }
         }

         g2.dispose();
      }

      /**
       * Draw an arrow head at the end of a segment.
       */
      private void head(Graphics g, double fx, double fy, double tx, double ty) {
         double angle = Math.atan2(ty - fy, tx - fx);
         int[] xs = {(int) tx, (int) (tx - 8 * Math.cos(angle - 0.4)),
                     (int) (tx - 8 * Math.cos(angle + 0.4))};
         int[] ys = {(int) ty, (int) (ty - 8 * Math.sin(angle - 0.4)),
                     (int) (ty - 8 * Math.sin(angle + 0.4))};
         g.fillPolygon(xs, ys, 3);
      }

      @Override
      public java.awt.Rectangle getBounds() {
         int x = (int) Math.min(x1, x2);
         int y = (int) Math.min(y1, y2);
         return new java.awt.Rectangle(x, y, (int) Math.ceil(Math.max(x1, x2)) - x + 1,
                                       (int) Math.ceil(Math.max(y1, y2)) - y + 1);
      }

      private double x1, y1, x2, y2;
      private boolean arrow;
      private int arrowLoc;
   }

   /**
    * A rectangle, optionally filled.
    */
   public static class Rectangle extends Shape {
      /**
       * Create an empty rectangle.
       */
      public Rectangle() {
      }

      /**
       * Create a rectangle.
       */
      public Rectangle(double x, double y, double width, double height) {
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
      }

      /**
       * Set the x.
       */
      public void setX(double x) {
         this.x = x;
      }

      /**
       * Set the y.
       */
      public void setY(double y) {
         this.y = y;
      }

      /**
       * Set the width.
       */
      public void setWidth(double width) {
         this.width = width;
      }

      /**
       * Set the height.
       */
      public void setHeight(double height) {
         this.height = height;
      }

      /**
       * Get the fill color, null for none.
       */
      public Color getFillColor() {
         return fill;
      }

      /**
       * Set the fill color, null for none.
       */
      public void setFillColor(Color fill) {
         this.fill = fill;
      }

      @Override
      public void paint(Graphics g) {
         Graphics g2 = prepare(g);

         if(fill != null) {
            Color color = g2.getColor();
            g2.setColor(fill);
            fillShape(g2);
            g2.setColor(color);
         }

         drawShape(g2);
         g2.dispose();
      }

      /**
       * Fill the inside.
       */
      protected void fillShape(Graphics g) {
         fendato.report.internal.Common.fillRect(g, (float) x, (float) y, (float) width,
                                                 (float) height);
      }

      /**
       * Draw the outline.
       */
      protected void drawShape(Graphics g) {
         fendato.report.internal.Common.drawRect(g, (float) x, (float) y, (float) width,
                                                 (float) height, getStyle());
      }

      @Override
      public java.awt.Rectangle getBounds() {
         return new java.awt.Rectangle((int) x, (int) y, (int) Math.ceil(width),
                                       (int) Math.ceil(height));
      }

      /**
       * X.
       */
      protected double x;
      /**
       * Y.
       */
      protected double y;
      /**
       * Width.
       */
      protected double width;
      /**
       * Height.
       */
      protected double height;
      private Color fill;
   }

   /**
    * An oval in a rectangle, optionally filled.
    */
   public static class Oval extends Rectangle {
      /**
       * Create an empty oval.
       */
      public Oval() {
      }

      @Override
      protected void fillShape(Graphics g) {
         g.fillOval((int) x, (int) y, (int) width, (int) height);
      }

      @Override
      protected void drawShape(Graphics g) {
         if(getStyle() != StyleConstants.NO_BORDER) {
            g.drawOval((int) x, (int) y, (int) width, (int) height);
         }
      }
   }

   /**
    * A rectangle that carries information for the viewer rather than a
    * drawing: it is not written into HTML output.
    */
   public static class InfoShape extends Rectangle {
      /**
       * Create an info shape.
       */
      public InfoShape(double x, double y, double width, double height) {
         super(x, y, width, height);
      }
   }

   private PageArea[] areas;
   private Shape[] shapes = new Shape[0];
   private Integer orient;
}
