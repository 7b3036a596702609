package fendato.report.internal;

import fendato.report.Painter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A painter with nothing of its own to paint: the painter of a new painter
 * element, or the placeholder of an empty container. It shows its label, if
 * any, in light gray.
 */
public class EmptyPainter implements Painter {
   /**
    * Create a painter without a label.
    */
   public EmptyPainter() {
      this(null, 0, 0);
   }

   /**
    * Create a painter with a label.
    * @param label the label shown.
    * @param width the preferred width in pixels (a negative width is the
    * width available, as the layout fits it).
    * @param height the preferred height in pixels.
    */
   public EmptyPainter(String label, int width, int height) {
      this.label = label;
      this.width = width;
      this.height = height;
   }

   /**
    * Paint the label centered in the area.
    */
   @Override
   public void paint(Graphics g, int x, int y, int w, int h) {
      if(label == null) {
         return;
      }

      Font font = Util.DEFAULT_FONT;
      FontMetrics fm = Common.getFontMetrics(font);

      g.setFont(font);
      g.setColor(Color.lightGray);
      g.drawRect(x, y, w - 1, h - 1);
      Common.drawString(g, label, x + (w - fm.stringWidth(label)) / 2f,
                        y + (h - fm.getHeight()) / 2f + fm.getAscent());
   }

   /**
    * Get the preferred size.
    */
   @Override
   public Dimension getPreferredSize() {
      return new Dimension(width, height);
   }

   /**
    * The painting fits any size.
    */
   @Override
   public boolean isScalable() {
      return true;
   }

   private String label;
   private int width, height;
}
