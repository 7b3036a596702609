package fendato.report.painter;

import fendato.report.Painter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Paints an AWT or Swing component into the painted area.
 */
public class ComponentPainter implements Painter {
   /**
    * Create a painter of a component.
    */
   public ComponentPainter(Component comp) {
      this.comp = comp;
   }

   /**
    * Get the component.
    */
   public Component getComponent() {
      return comp;
   }

   @Override
   public void paint(Graphics g, int x, int y, int w, int h) {
      comp.setSize(w, h);
      comp.doLayout();
      Graphics g2 = g.create(x, y, w, h);

      try {
         comp.printAll(g2);
      }
      finally {
         g2.dispose();
      }
   }

   @Override
   public Dimension getPreferredSize() {
      return comp.getPreferredSize();
   }

   @Override
   public boolean isScalable() {
      return true;
   }

   private transient Component comp;
}
