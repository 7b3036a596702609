/*
 * Paints a filled circle centered in the given area, at most six pixels across and shrunk to fit
 * small areas.
 */
package fendato.report.painter;

import fendato.report.Painter;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Paints a round bullet centered in the painted area.
 */
public class BulletPainter implements Painter {
   /**
    * Create a bullet painter.
    */
   public BulletPainter() {
   }

   @Override
   public void paint(Graphics g, int x, int y, int w, int h) {
      // Diameter is the smaller side less 2, capped at SIZE and at least 1: a 20x10 area gives
      // min(8, 6) = 6, and a 2x2 area gives 1.
      int d = Math.max(Math.min(Math.min(w, h) - 2, SIZE), 1);
      g.fillOval(x + (w - d) / 2, y + (h - d) / 2, d, d);
   }

   @Override
   public Dimension getPreferredSize() {
      return new Dimension(SIZE + 4, SIZE + 4);
   }

   @Override
   public boolean isScalable() {
      return false;
   }

   private static final int SIZE = 6;
}
