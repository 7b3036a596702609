package fendato.report.internal;

import fendato.report.PageLayout;
import fendato.report.Paintable;
import fendato.report.ReportElement;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The paintable of a shape of a page layout (a line, rectangle or oval of
 * the page, the border of a page area) or of a section band. It comes from
 * no element.
 */
public class ShapePaintable implements Paintable {
   /**
    * Create the paintable of a shape of the page.
    */
   public ShapePaintable(PageLayout.Shape shape) {
      this(shape, null);
   }

   /**
    * Create the paintable of a shape of a container.
    * @param container the container of the shape (a section band), null
    * for the page.
    */
   public ShapePaintable(PageLayout.Shape shape, Object container) {
      this.shape = shape;
      this.container = container;
   }

   /**
    * Get the shape.
    */
   public PageLayout.Shape getShape() {
      return shape;
   }

   /**
    * Get the container of the shape, null for the page.
    */
   public Object getContainer() {
      return container;
   }

   /**
    * Paint the shape.
    */
   @Override
   public void paint(Graphics g) {
      shape.paint(g);
   }

   /**
    * Get the bounds of the shape on the page.
    */
   @Override
   public Rectangle getBounds() {
      return shape.getBounds();
   }

   /**
    * A shape keeps its own position.
    */
   @Override
   public void setLocation(Point loc) {
   }

   /**
    * A shape comes from no element.
    */
   @Override
   public ReportElement getElement() {
      return null;
   }

   private PageLayout.Shape shape;
   private Object container;
}
