package fendato.report;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * A piece of a laid out page: a text line, a table region, a painter, a
 * line. It knows its bounds on the page and the element it comes from.
 */
public interface Paintable extends Serializable {
   /**
    * Paint on the page graphics.
    */
   public void paint(Graphics g);

   /**
    * Get the bounds on the page in pixels.
    */
   public Rectangle getBounds();

   /**
    * Get the location on the page: the top left corner of the bounds.
    */
   public default Point getLocation() {
      return getBounds().getLocation();
   }

   /**
    * Move to a location on the page.
    */
   public void setLocation(Point loc);

   /**
    * Get the element the paintable comes from, null if none.
    */
   public ReportElement getElement();
}
