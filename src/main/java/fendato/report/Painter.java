package fendato.report;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Paints the content of a painter element (image, chart, form field ...)
 * into an area.
 */
public interface Painter extends java.io.Serializable {
   /**
    * Paint into an area.
    */
   public void paint(Graphics g, int x, int y, int w, int h);

   /**
    * Get the preferred size in pixels.
    */
   public Dimension getPreferredSize();

   /**
    * Check if the painting can be scaled to any size; a painter that is not
    * scalable is painted at its preferred size.
    */
   public boolean isScalable();
}
